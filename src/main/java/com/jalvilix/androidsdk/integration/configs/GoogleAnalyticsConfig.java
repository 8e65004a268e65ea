/*
 * Reads the Google Analytics plugin's settings. The video context map is read once in the
 * constructor. The custom dimension and metric indexes are looked up on each call, by field name
 * under "customDimensions/" or "customMetrics/".
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import java.util.HashMap;

/**
 * Google Analytics plugin settings under "plugins/googleanalytics/": "customDimensions" and
 * "customMetrics" map field names to their index; "mapping/video/context" maps a dimension index
 * to its value or macro.
 */
public class GoogleAnalyticsConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/googleanalytics/";

    public HashMap<String, String> mVideoCustomDimensionContext;

    public GoogleAnalyticsConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.GoogleAnalyticsParam.class), JalvilixConfig.Plugin.googleanalytics, JalvilixConfig.GoogleAnalyticsParam.class);
        // Read once here and kept in a field, not reread later.
        mVideoCustomDimensionContext = getStringMap(PATH_PREFIX + "mapping/video/context");
    }

    public int getCustomDimensionKey(JalvilixConfig.GoogleAnalyticsCustomDimensionFields field, int defaultValue) {
        // Reads a long and narrows it to int; e.g. a stored 5 gives dimension index 5, and
        // defaultValue is returned when the key is absent.
        return (int) getLong(PATH_PREFIX + "customDimensions/" + field.toString(), defaultValue);
    }

    public int getCustomMetricKey(JalvilixConfig.GoogleAnalyticsCustomMetricFields field, int defaultValue) {
        return (int) getLong(PATH_PREFIX + "customMetrics/" + field.toString(), defaultValue);
    }
}
