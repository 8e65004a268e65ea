package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

/**
 * Chromecast plugin settings; appId is read once at construction.
 */
public class ChromecastConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/chromecast/";

    public String appId;

    public ChromecastConfig() {
        // The final class argument is ConvivaParam, not ChromecastParam as the default JSON uses.
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ChromecastParam.class), JalvilixConfig.Plugin.chromecast, JalvilixConfig.ConvivaParam.class);
        // Null when no app ID is configured.
        appId = getString(PATH_PREFIX + "appId", (String)null);
    }

}
