/*
 * Reads the Akamai QoS plugin settings and exposes its mapping section. The deprecated accessors
 * pass the enum constant's string form as the key to the generic getParam and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

public class AkamaiQosConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/akamaiqos/";

    public JSONObject mapping;


    public AkamaiQosConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.AkamaiQosParam.class), JalvilixConfig.Plugin.akamaiqos, JalvilixConfig.AkamaiQosParam.class);
        // The section is looked up twice; when the first lookup yields null, mapping keeps its
        // default of null.
        if (getSection(PATH_PREFIX + "mapping") != null) {
            mapping = getSection(PATH_PREFIX + "mapping");
        }
    }

    /**
     * @deprecated use {@link #getParam(String)} instead
     */
    @Deprecated
    public String getAkamaiQosParam(JalvilixConfig.AkamaiQosParam param) {
      return getParam(param.toString());
    }

    /**
     * @deprecated use {@link #setParam(String, String)} instead
     */
    @Deprecated
    public boolean setAkamaiQosParam(JalvilixConfig.AkamaiQosParam param, String value) {
        return setParam(param.toString(),value);
    }
}
