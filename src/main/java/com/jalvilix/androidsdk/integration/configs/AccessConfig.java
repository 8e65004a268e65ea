package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Authorization flags read from the "restrictions/authorizations/" section of the configuration.
 */
public class AccessConfig extends PluginSetting {

    static final String PATH_PREFIX = "restrictions/authorizations/";

    public AccessConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.AuthParams.class), JalvilixConfig.Plugin.auth, JalvilixConfig.AuthParams.class);
    }

    /**
     * Check if the auth param is enabled or not
     *
     * @param paramType The authorization parameter which to be checked.
     * @return true if the auth param is enabled, otherwise false. NullPointerException will automatically return false.
     * */
    public boolean isAuthorizationEnabled(JalvilixConfig.AuthParams paramType) {
        try {
            // A missing key defaults to "no", so any flag that is not configured counts as
            // disabled.
            String yesOrNo = getString(PATH_PREFIX + paramType, "no");
            // Comparison ignores case, so "YES" and "Yes" also enable the flag.
            return yesOrNo.equalsIgnoreCase("yes");
        } catch (NullPointerException e) {
            AnvtLog.e(TAG, "Configuration exception, isAuthorizationEnabled() failed " + paramType + "\t"+ e.getMessage());
            return false;
        }
    }

    /**
     * Enable or disable an authorization parameter
     *
     * @return true if succeed; false otherwise
     */
    public boolean setAuthParams(JalvilixConfig.AuthParams paramType, boolean enabled) {
        String value = enabled ? "yes" : "no";
        // Stores the flag as the strings "yes" or "no" to match the format isAuthorizationEnabled
        // reads.
        return setParam(paramType.toString(), value);
    }

}
