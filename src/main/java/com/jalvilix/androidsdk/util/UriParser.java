/*
 * One static parser with no state; a null query gives an empty map.
 */
package com.jalvilix.androidsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses "key=value&key2=value2" strings.
 */
public class UriParser {

    /**
     * @return the pairs with URL-decoded keys and values; a part without "=" maps to ""
     */
    public static Map<String, String> parsingUrl2Map(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        // Empty parts, as in "a=1&&b=2", are skipped. A repeated key keeps its last value, and
        // "a=b=c" maps a to "b=c".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            try {
                // Decoding turns '+' into a space. A bad escape such as "%zz" throws
                // IllegalArgumentException, and the pair is then stored undecoded.
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(key, value);
            }
        }
        return map;
    }
}
