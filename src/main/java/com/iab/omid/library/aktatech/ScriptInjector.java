package com.iab.omid.library.aktatech;

/**
 * ScriptInjector inject javascript into HTML files
 */
public final class ScriptInjector {
    /**
     * Only static methods; no instances.
     */
    private ScriptInjector() {}

    /**
     * Injects a string of JavaScript into an HTML String
     * @param javaScript The code to inject
     * @param html The html template
     * @return The HTML document with the injected script
     */
    public static String injectScriptContentIntoHtml(String javaScript, String html) {
        // All injection work happens in c_2; this class only exposes it under a readable name.
        return c_2.a(javaScript, html);
    }
}
