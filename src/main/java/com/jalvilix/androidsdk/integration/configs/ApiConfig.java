/*
 * Holds the settings under the api/ path, with defaults built from ApiParam. The two deprecated
 * methods turn an ApiParam into its string form and delegate to getParam or setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class ApiConfig extends PluginSetting {
    static final String PATH_PREFIX = "api/";

    public ApiConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ApiParam.class), JalvilixConfig.Plugin.api, JalvilixConfig.ApiParam.class);
    }

    /**
     * @deprecated use {@link #getParam(String)} instead
     */
    @Deprecated
    public String getApiParam(JalvilixConfig.ApiParam param) {
        return getParam(param.toString());
    }

    /**
     * @deprecated use {@link #setParam(String, String)} instead
     */
    @Deprecated
    public boolean setApiParam(JalvilixConfig.ApiParam param, String value) {
        return setParam(param.toString(),value);
    }
}
