/*
 * Declares the Moat plugin's setting path and defaults, and reads its field mapping once as a
 * string map.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import java.util.HashMap;

/**
 * Moat plugin settings under "plugins/moat/"; "mapping" maps each Moat field to its value or macro.
 */
public class MoatConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/moat/";

    public HashMap<String, String> mMappingData;

    public MoatConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.MoatParam.class), JalvilixConfig.Plugin.moat, JalvilixConfig.MoatParam.class);
        // Kept from construction on; later changes to the settings are not read back into this
        // field.
        mMappingData = getStringMap(PATH_PREFIX + "mapping");
    }
}
