/*
 * Static, stateless helpers that test and rewrite key strings one character at a time; the two
 * converters are not exact inverses for every input.
 */
package com.jalvilix.androidsdk.util;

/**
 * Converts parameter names between camelCase ("adTag") and underscore case ("ad_tag").
 */
public class KeyStyleConverter {

    public static boolean hasUpperCase(String key) {
        for (int i = 0; i < key.length(); i++) {
            if (Character.isUpperCase(key.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsUnderScore(String key) {
        return key.indexOf('_') >= 0;
    }

    /** "adTagUrl" gives "ad_tag_url". */
    public static String toUnderScoreCase(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Every capital becomes '_' plus its lower case, except at the start: "AdTag" gives
            // "ad_tag" and "URL" gives "u_r_l". Existing underscores are copied unchanged.
            if (Character.isUpperCase(c)) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** "ad_tag_url" gives "adTagUrl". */
    public static String toCamelCase(String key) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_') {
                // Underscores are dropped. One that follows earlier text marks the next letter for
                // upper case, so "_ad__tag_" gives "adTag".
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
