/*
 * Declares the FreeWheel plugin's setting path and defaults, and exposes its "custom" object as a
 * JSON section.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

/**
 * FreeWheel plugin settings under "plugins/freewheel/"; "custom" holds the custom data object.
 */
public class FreewheelConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/freewheel/";

    public FreewheelConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.FWParam.class), JalvilixConfig.Plugin.freewheel, JalvilixConfig.FWParam.class);
    }

    public JSONObject getFWCustomData() {
        // Reads "plugins/freewheel/custom" through getSection on each call, so it reflects the
        // settings at that moment.
        return getSection(PATH_PREFIX + "custom");
    }
}
