/*
 * Holds the preroll ad settings. Unlike the base class, it keeps values set through setParam and
 * getParam in its own adParams object, and it tracks the enabled flag locally.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsConfig extends PluginSetting {
    /**
     * Both constants are compile-time strings, so the forward reference to PREROLL_PREFIX resolves
     * to "preroll/adTagUrl".
     */
    static final String PREROLL_TAG_URL_KEY = AdsConfig.PREROLL_PREFIX + "adTagUrl";
    final static String PREROLL_PREFIX = "preroll/";
    public final JSONObject adParams;
    public String prerollAdTagUrl;
    private boolean pluginEnabled = true;

    /**
     * AdsConfig class used to hold the configuration for preroll ads.
     **/
    public AdsConfig() {
        super(PREROLL_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.AdsParam.class),
            JalvilixConfig.Plugin.ads, JalvilixConfig.AdsParam.class);

        adParams = new JSONObject();
        // Read once here; later setParam calls write only to adParams and do not change this
        // field.
        prerollAdTagUrl = getString(PREROLL_TAG_URL_KEY, (String) null);

    }

    @Override
    public boolean setPluginEnabled(boolean enabled) {
        pluginEnabled = enabled;
        return true;
    }

    @Override
    public boolean isActive() {
        return pluginEnabled;
    }


    @Override
    public boolean setParam(String key, String val) {
        try {
            adParams.put(key, val);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getParam(String param) {
        // optString yields an empty string, not null, for a key that was never set.
        return adParams.optString(param);
    }
}
