// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// the Assurance extension; remembers the session URL it was started with.
package com.adobe.marketing.mobile;

public class Assurance {

    private static String sessionUrl;

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Assurance");
    }

    public static synchronized void startSession(String url) {
        sessionUrl = url;
        MobileCore.log(LoggingMode.DEBUG, "Assurance session " + url);
    }

    /** Recorder of this stand-in. */
    public static synchronized String getSessionUrl() {
        return sessionUrl;
    }
}
