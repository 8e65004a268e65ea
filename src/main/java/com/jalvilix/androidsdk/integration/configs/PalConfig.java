/*
 * Holds the settings of the PAL plugin under the "plugins/pal/" key prefix. Each public field is
 * read once, at construction, through the PluginSetting getters, with the constant beside it used
 * as the default. The superclass is set up first from a default JSON built from PalParam, so the
 * lookups read from it.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class PalConfig extends PluginSetting {

    static final String PLUGIN_PREFIX = "plugins/pal/";
    static final double DEFAULT_NONCE_TIMEOUT = 5.0;
    /**
     * 4 * 60 evaluates to 240.0.
     */
    static final double DEFAULT_NONCE_PERIOD = 4 * 60;
    static final long DEFAULT_VIDEO_WIDTH = 640;
    static final long DEFAULT_VIDEO_HEIGHT = 480;
    static final String DEFAULT_DESCRIPTION_URL = "https://www.jalvilix.com";

    /**
     * Field initializers run after super(...) returns, so these lookups see the settings the
     * superclass constructor set up.
     */
    public String description_url = getString(PLUGIN_PREFIX + "description_url",
            DEFAULT_DESCRIPTION_URL);
    /**
     * The cast makes the null default resolve to the String-typed getString.
     */
    public String ppid = getString(PLUGIN_PREFIX + "ppid", (String) null);
    public Double nonceTimeout = getDouble(PLUGIN_PREFIX + "nonceTimeout",
            DEFAULT_NONCE_TIMEOUT);
    public Double noncePeriod = getDouble(PLUGIN_PREFIX + "noncePeriod",
            DEFAULT_NONCE_PERIOD);
    public long expectedVideoPlayerWidth;
    public long expectedVideoPlayerHeight = getLong(PLUGIN_PREFIX + "expectedVideoPlayerHeight",
            DEFAULT_VIDEO_HEIGHT);

    public PalConfig() {
        super(PLUGIN_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.PalParam.class),
                JalvilixConfig.Plugin.pal, JalvilixConfig.PalParam.class);
        // Assigned in the constructor body, so it is read after all the field initializers above.
        expectedVideoPlayerWidth = getLong(PLUGIN_PREFIX + "expectedVideoPlayerWidth",
                DEFAULT_VIDEO_WIDTH);
    }

}
