/*
 * Holds the settings of the VPAID plugin under the "plugins/vpaid/" prefix, with defaults built
 * from VpaidParam; its two accessors pass a VpaidParam key to the shared getParam and setParam of
 * PluginSetting.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

public class VpaidConfig extends PluginSetting {

    static final String PLUGIN_PREFIX = "plugins/vpaid/";

    public VpaidConfig() {
        super(PLUGIN_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.VpaidParam.class),
                JalvilixConfig.Plugin.vpaid, JalvilixConfig.VpaidParam.class);
    }

    // Get vpaid param
    @Deprecated
    public String getVpaidParam(JalvilixConfig.VpaidParam key) {
        // The key's toString() is the setting name looked up by getParam.
        return getParam(key.toString());
    }

    // Set vpaid param
    @Deprecated
    public boolean setVpaidParam(JalvilixConfig.VpaidParam key, String object) {
        return setParam(key.toString(), object);
    }
}
