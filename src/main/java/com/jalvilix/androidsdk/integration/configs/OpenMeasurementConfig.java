/*
 * Reads the Open Measurement partner and service settings into public String fields when the
 * object is constructed. The nested enum supplies both the default JSON and the plugin's parameter
 * class.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

/**
 * Open Measurement plugin settings under "plugins/openmeasurement/"; all fields are read once at
 * construction and are null when not configured.
 */
public class OpenMeasurementConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/openmeasurement/";

    /**
     * Defined here rather than in JalvilixConfig; its names double as the keys read in the
     * constructor.
     */
    public enum OpenMeasurementParam {partnerName, partnerAppVersion, namespace, omidJsServiceUrl, omidApiVersion}

    public String partnerName;
    public String partnerAppVersion;
    public String namespace;
    public String omidJsServiceUrl;
    public String omidApiVersion;

    public OpenMeasurementConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(OpenMeasurementParam.class), JalvilixConfig.Plugin.openmeasurement, OpenMeasurementParam.class);
        // The cast fixes which getString overload receives the null default, so an absent key
        // leaves the field null.
        partnerName = getString(PATH_PREFIX + "partnerName", (String) null);
        partnerAppVersion = getString(PATH_PREFIX + "partnerAppVersion", (String) null);
        namespace = getString(PATH_PREFIX + "namespace", (String) null);
        omidJsServiceUrl = getString(PATH_PREFIX + "omidJsServiceUrl", (String) null);
        omidApiVersion = getString(PATH_PREFIX + "omidApiVersion", (String) null);
    }
}
