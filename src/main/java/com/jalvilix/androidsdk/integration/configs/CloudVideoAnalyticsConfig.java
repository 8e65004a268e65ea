/*
 * Holds the cloud video analytics plugin settings under plugins/cloudVideoAnalytics/, with
 * defaults built from ClouldVideoAnalyticsParam, and adds no behaviour of its own.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class CloudVideoAnalyticsConfig extends PluginSetting {
    static final String PATH_PREFIX = "plugins/cloudVideoAnalytics/";

    public CloudVideoAnalyticsConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ClouldVideoAnalyticsParam.class), JalvilixConfig.Plugin.cloudvideoanalytics, JalvilixConfig.ClouldVideoAnalyticsParam.class);
    }
}
