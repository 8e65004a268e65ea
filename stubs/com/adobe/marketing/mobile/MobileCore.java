// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// holds the application, log level, registered extensions and app id that the extensions check
// before they collect anything.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MobileCore {

    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static final Set<String> extensions = new LinkedHashSet<>();
    private static boolean started;
    private static String appId;

    public static synchronized void setApplication(Application app) {
        application = app;
    }

    public static synchronized void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    static synchronized void registerExtension(String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException(name + " registered before MobileCore.setApplication");
        }
        extensions.add(name);
        log(LoggingMode.DEBUG, "registered extension " + name);
    }

    public static void start(AdobeCallback<Object> callback) {
        synchronized (MobileCore.class) {
            started = true;
            log(LoggingMode.DEBUG, "started with " + extensions);
        }
        if (callback != null) {
            callback.call(null);
        }
    }

    /**
     * Only stores the id in this stub; the real MobileCore also downloads the remote configuration
     * for that id.
     */
    public static synchronized void configureWithAppID(String id) {
        appId = id;
        log(LoggingMode.DEBUG, "configured with app id " + id);
    }

    /**
     * Only logs in this stub, unlike the real MobileCore, which starts a lifecycle session and
     * collects its metrics.
     */
    public static synchronized void lifecycleStart(Map<String, String> additionalContextData) {
        log(LoggingMode.VERBOSE, "lifecycle start " + additionalContextData);
    }

    public static synchronized void lifecyclePause() {
        log(LoggingMode.VERBOSE, "lifecycle pause");
    }

    /** True once started with the extension registered and an app id configured. */
    static synchronized boolean isReady(String extension) {
        return started && extensions.contains(extension) && appId != null && appId.length() > 0;
    }

    static synchronized void log(LoggingMode level, String msg) {
        if (level.ordinal() <= logLevel.ordinal()) {
            Log.d("AdobeMobileCore", msg);
        }
    }
}
