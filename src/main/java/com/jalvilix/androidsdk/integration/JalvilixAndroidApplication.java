/*
 * Application subclass with multidex support that starts Moat analytics, with logging turned on,
 * once its own superclass setup in onCreate has run.
 */
package com.jalvilix.androidsdk.integration;

import androidx.multidex.MultiDexApplication;

import com.moat.analytics.mobile.nbz.MoatAnalytics;
import com.moat.analytics.mobile.nbz.MoatOptions;

public class JalvilixAndroidApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Configure Moat
        MoatOptions options = new MoatOptions();
        options.loggingEnabled = true;
        MoatAnalytics.getInstance().start(options, this);
    }
}
