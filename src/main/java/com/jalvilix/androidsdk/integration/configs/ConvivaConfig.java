/*
 * Reads the Conviva plugin settings into public fields once, at construction. Later setParam calls
 * do not refresh these copies.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

public class ConvivaConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/conviva/";


    public String customerKey;
    public String gatewayUrl;
    public boolean isLive;
    public String logLevel;
    public JSONObject context;
    public JSONObject mapping;

    public ConvivaConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ConvivaParam.class), JalvilixConfig.Plugin.conviva, JalvilixConfig.ConvivaParam.class);
        // String keys that are not set leave their field null, and an isLive value that is not set
        // reads as false.
        customerKey = getString(PATH_PREFIX + "customerKey", (String)null);
        gatewayUrl = getString(PATH_PREFIX + "gatewayUrl", (String)null);
        isLive = getBoolean(PATH_PREFIX + "isLive", false);
        logLevel = getString(PATH_PREFIX + "logLevel", (String)null);
        // An empty JSONObject is passed as the fallback for both sections. The context section is
        // nested under mapping, at plugins/conviva/mapping/context.
        mapping = getSectionOrDefault(PATH_PREFIX + "mapping", new JSONObject());
        context = getSectionOrDefault(PATH_PREFIX + "mapping/context", new JSONObject());
    }
}
