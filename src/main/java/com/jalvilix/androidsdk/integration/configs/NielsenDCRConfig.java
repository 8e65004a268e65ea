/*
 * Declares the Nielsen DCR plugin's setting path and defaults, and reads the content and ad
 * metadata maps once in the constructor.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import java.util.HashMap;

/**
 * Nielsen DCR plugin settings under "plugins/nielsendcr/"; content and ad metadata under
 * "mapping/content/context" and "mapping/ad/context".
 */
public class NielsenDCRConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/nielsendcr/";

    public HashMap<String, String> mContentContextData;
    public HashMap<String, String> mAdContextData;

    public NielsenDCRConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.NielsenDCRParam.class), JalvilixConfig.Plugin.nielsendcr, JalvilixConfig.NielsenDCRParam.class);
        // Both maps are read only here, from two sibling keys under "mapping/".
        mContentContextData = getStringMap(PATH_PREFIX + "mapping/content/context");
        mAdContextData = getStringMap(PATH_PREFIX + "mapping/ad/context");
    }
}
