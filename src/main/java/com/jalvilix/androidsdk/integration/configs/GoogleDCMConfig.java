/*
 * Declares the Google DCM plugin's setting path and passes defaults built from GoogleDCMParam to
 * PluginSetting.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

/**
 * Google DCM plugin settings under "plugins/googledcm/".
 */
public class GoogleDCMConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/googledcm/";

    public GoogleDCMConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.GoogleDCMParam.class), JalvilixConfig.Plugin.googledcm, JalvilixConfig.GoogleDCMParam.class);
    }
}
