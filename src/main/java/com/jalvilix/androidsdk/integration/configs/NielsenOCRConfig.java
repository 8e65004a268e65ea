/*
 * Declares the Nielsen OCR plugin's setting path and defaults. populateNielsenOCRFields writes
 * device details into the parameters, and these values then sit next to the configured ones.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.content.Context;
import android.os.Build;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

/**
 * Nielsen OCR plugin settings under "plugins/nielsenocr/", sent with the API requests.
 */
public class NielsenOCRConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/nielsenocr/";

    public NielsenOCRConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.NielsenOCRParam.class), JalvilixConfig.Plugin.nielsenocr, JalvilixConfig.NielsenOCRParam.class);
    }

    /**
     * Fills the device fields.
     */
    public void populateNielsenOCRFields(Context ctx) {
        // With no Context the fields are left as they were and only an error is logged.
        if (ctx == null) {
            AnvtLog.e(TAG, "Context became null");
            return;
        }
        // The device id comes from UtilityFunctions.getUUID for this context, written as its
        // string form.
        setParam(JalvilixConfig.NielsenOCRParam.device_id.toString(), UtilityFunctions.getUUID(ctx).toString());
        setParam(JalvilixConfig.NielsenOCRParam.platform.toString(), "android");
        // Build.DEVICE is the device's industrial design name reported by Android.
        setParam(JalvilixConfig.NielsenOCRParam.device.toString(), Build.DEVICE);
    }
}
