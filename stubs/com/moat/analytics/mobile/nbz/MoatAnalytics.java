// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), which no registry serves:
// the process-wide start; trackers only measure once it has been started.
package com.moat.analytics.mobile.nbz;

import android.app.Application;
import android.util.Log;

public class MoatAnalytics {

    private static final MoatAnalytics instance = new MoatAnalytics();

    private Application application;
    private MoatOptions options;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public synchronized void start(MoatOptions options, Application application) {
        if (this.application != null) {
            log("Moat already started");
            return;
        }
        this.options = options;
        this.application = application;
        log("Moat started for " + application.getPackageName());
    }

    synchronized boolean isStarted() {
        return application != null;
    }

    synchronized void log(String msg) {
        if (options == null || options.loggingEnabled) {
            Log.d("MoatAnalytics", msg);
        }
    }
}
