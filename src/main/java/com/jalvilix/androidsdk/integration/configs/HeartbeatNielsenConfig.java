/*
 * Declares the Nielsen settings nested in the heartbeat plugin's path, with defaults built from
 * HeartbeatNielsenParams.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

/**
 * Nielsen values sent through Adobe Heartbeat, under "plugins/heartbeat/nielsen/".
 */
public class HeartbeatNielsenConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/heartbeat/nielsen/";

    public HeartbeatNielsenConfig() {
        // Uses Plugin.heartbeat, the same plugin as HeartbeatConfig, but a deeper path prefix.
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.HeartbeatNielsenParams.class), JalvilixConfig.Plugin.heartbeat, JalvilixConfig.HeartbeatNielsenParams.class);
    }
}
