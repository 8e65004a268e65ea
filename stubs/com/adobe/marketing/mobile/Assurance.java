// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// the Assurance extension; logs the session URL it was started with.
package com.adobe.marketing.mobile;

public class Assurance {

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Assurance");
    }

    /**
     * Only logs the URL in this stub, unlike the real Assurance, which connects to the session.
     */
    public static void startSession(String url) {
        MobileCore.log(LoggingMode.DEBUG, "Assurance session " + url);
    }
}
