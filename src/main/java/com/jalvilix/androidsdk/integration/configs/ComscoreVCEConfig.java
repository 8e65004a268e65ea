package com.jalvilix.androidsdk.integration.configs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Configuration class for Comscore VCE
 */
public class ComscoreVCEConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/comscorevce/";
    public ComscoreVCEConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.ComscoreVCEParam.class), JalvilixConfig.Plugin.comscorevce, JalvilixConfig.ComscoreVCEParam.class);
    }

    /**
     * @deprecated use {@link #getParam(String)} instead
     */
    @Deprecated
    public String getComscoreVCEParam(JalvilixConfig.ComscoreVCEParam param) {
        return getParam(param.toString());
    }

    /**
     * @deprecated use {@link #setParam(String, String)} instead
     */
    @Deprecated
    public boolean setComscoreVCEParam(JalvilixConfig.ComscoreVCEParam param, String value) {
        return setParam(param.toString(),value);
    }

    /**
     * Function to call to populate default fields for Comscore VCE configuration
     * @param ctx caller's context
     */
    public void populateComscoreVceFields(Context ctx) {
        // Without a context the device ID cannot be read, so no fields are filled in.
        if (ctx == null) {
            AnvtLog.e(TAG,"Context became null");
            return;
        }

        // Populate default device fields
        setParam(JalvilixConfig.ComscoreVCEParam.did_x.toString(), Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Fixed values identify the implementation and platform, whatever the configuration holds.
        setParam(JalvilixConfig.ComscoreVCEParam.impl_type.toString(), "a");
        setParam(JalvilixConfig.ComscoreVCEParam.platform.toString(), "android");
        setParam(JalvilixConfig.ComscoreVCEParam.device.toString(), Build.DEVICE);
    }
}
