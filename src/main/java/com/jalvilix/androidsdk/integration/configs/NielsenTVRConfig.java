/*
 * Declares the Nielsen DTVR plugin's setting path and defaults, and reads its "mapping" section
 * once.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

/**
 * Nielsen DTVR plugin settings under "plugins/nielsentvr/"; "mapping" holds the channel metadata.
 */
public class NielsenTVRConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/nielsentvr/";

    public JSONObject mMappingData;

    public NielsenTVRConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.NielsenTVRParam.class), JalvilixConfig.Plugin.nielsentvr, JalvilixConfig.NielsenTVRParam.class);
        // Kept as the raw JSON section rather than as a string map.
        mMappingData = getSection(PATH_PREFIX + "mapping");
    }
}
