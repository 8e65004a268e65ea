/*
 * Declares the open pixel plugin's setting path and defaults. populateOpenPixelFields writes the
 * platform and device details into the parameters.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.os.Build;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

/**
 * Open pixel plugin settings under "plugins/openpixel/", sent with the API requests.
 */
public class OpenPixelConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/openpixel/";

    public OpenPixelConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.OpenPixelParam.class), JalvilixConfig.Plugin.openpixel, JalvilixConfig.OpenPixelParam.class);
    }

    /**
     * Fills the platform fields.
     */
    public void populateOpenPixelFields() {
        // Overwrites whatever values these keys held with the running device's values.
        setParam(JalvilixConfig.OpenPixelParam.platform.toString(), "android");
        // Build.VERSION.RELEASE is the user-visible Android version string, e.g. "13".
        setParam(JalvilixConfig.OpenPixelParam.os_version.toString(), Build.VERSION.RELEASE);
        setParam(JalvilixConfig.OpenPixelParam.device.toString(), Build.DEVICE);
    }
}
