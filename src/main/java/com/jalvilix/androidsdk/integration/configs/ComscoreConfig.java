/*
 * Holds the Comscore plugin settings and its mapping section. The deprecated accessors convert a
 * ComscoreParam to its string and delegate to the generic getParam and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

public class ComscoreConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/comscore/";

    public JSONObject mapping;

    public ComscoreConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ComscoreParam.class), JalvilixConfig.Plugin.comscore, JalvilixConfig.ComscoreParam.class);
        // Unlike AkamaiQosConfig, no null check is made, so callers must handle whatever
        // getSection yields when plugins/comscore/mapping is absent.
        mapping = getSection(PATH_PREFIX+"mapping");
    }

    /**
     * @deprecated use {@link #getParam(String)} instead
     */
    @Deprecated
    public String getComscoreParam(JalvilixConfig.ComscoreParam param) {
        return getParam(param.toString());
    }

    /**
     * @deprecated use {@link #setParam(String, String)} instead
     */
    @Deprecated
    public boolean setComscoreParam(JalvilixConfig.ComscoreParam param, String value) {
        return setParam(param.toString(),value);
    }
}
