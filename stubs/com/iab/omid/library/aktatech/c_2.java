/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Puts a script element holding the given JavaScript into an HTML document: right after the
 * opening head tag, else after the opening html tag, else after the doctype, else at the start.
 */
package com.iab.omid.library.aktatech;

import com.iab.omid.library.aktatech.d.e;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class c_2 {
    private static final Pattern[] ANCHORS = {
            Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<!doctype[^>]*>", Pattern.CASE_INSENSITIVE),
    };

    private c_2() {
    }

    static String a(String javaScript, String html) {
        e.a(javaScript, "JavaScript cannot be null");
        e.a(html, "HTML cannot be null");
        String script = "<script type=\"text/javascript\">" + javaScript + "</script>";
        for (Pattern anchor : ANCHORS) {
            Matcher m = anchor.matcher(html);
            if (m.find()) {
                return html.substring(0, m.end()) + script + html.substring(m.end());
            }
        }
        return script + html;
    }
}
