// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// the Analytics extension, registered with MobileCore.
package com.adobe.marketing.mobile;

public class Analytics {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Analytics");
    }
}
