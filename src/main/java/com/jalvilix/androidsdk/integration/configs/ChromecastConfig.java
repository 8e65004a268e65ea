/*
 * Holds the Chromecast plugin settings and reads the receiver app ID once, at construction.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class ChromecastConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/chromecast/";

    public String appId;

    public ChromecastConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ChromecastParam.class), JalvilixConfig.Plugin.chromecast, JalvilixConfig.ChromecastParam.class);
        // Left null when plugins/chromecast/appId is not set.
        appId = getString(PATH_PREFIX + "appId", (String)null);
    }

}
