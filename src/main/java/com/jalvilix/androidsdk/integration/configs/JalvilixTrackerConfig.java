/*
 * Holds the tracker plugin settings under plugins/anvatotracker/, with defaults built from
 * JalvilixTrackerParam. The deprecated accessors map a JalvilixTrackerParam to its string form and
 * delegate to the generic getParam and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class JalvilixTrackerConfig extends PluginSetting {
    static final String PATH_PREFIX = "plugins/anvatotracker/";


    public JalvilixTrackerConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.JalvilixTrackerParam.class), JalvilixConfig.Plugin.anvatotracker, JalvilixConfig.JalvilixTrackerParam.class);
    }

    /**
     * @deprecated use {@link #getParam(String)} instead
     */
    @Deprecated
    public String getJalvilixTrackerParam(JalvilixConfig.JalvilixTrackerParam param) {
        return getParam(param.toString());
    }

    /**
     * @deprecated use {@link #setParam(String, String)} instead
     */
    @Deprecated
    public boolean setJalvilixTrackerParam(JalvilixConfig.JalvilixTrackerParam param, String value) {
        return setParam(param.toString(),value);
    }
}
