/*
 * Reads the DFP plugin's settings through the PluginSetting accessors, with keys built from
 * PATH_PREFIX. The constructor passes default JSON built from DFPParam and then calls initialize.
 * initialize rebuilds clientSide from the "clientSide/" section, so clientSide holds only what the
 * last call to initialize read. getDFPClientParam reads one clientSide value at a time, and
 * getDFPKeyValues collects the string entries of the whole plugin section.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * DFP plugin settings under "plugins/dfp/". The "clientSide" object holds the IMA settings
 * (adTagUrl, customParams, vastLoadTimeout and loadVideoTimeout in ms, isDebugMode).
 */
public class DfpConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/dfp/";
    /**
     * Ends in "/" so a parameter name can be appended directly, e.g. adTagUrl gives
     * "plugins/dfp/clientSide/adTagUrl".
     */
    static final String CLIENT_SIDE_PREFIX = PATH_PREFIX + "clientSide/";

    public ClientSide clientSide = new ClientSide();

    public static class ClientSide {
        /**
         * Integer rather than int so that a key that is absent stays null, which keeps it distinct
         * from a configured 0.
         */
        public Integer vastLoadTimeout;
        public Integer loadVideoTimeout;
        public boolean isDebugMode;
    }

    public DfpConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.DFPParam.class), JalvilixConfig.Plugin.dfp, JalvilixConfig.DFPParam.class);
        // Without this call clientSide would stay an empty ClientSide with null timeouts and
        // isDebugMode false.
        initialize();
    }

    /**
     * Reads the clientSide settings from the current section.
     */
    public boolean initialize() {
        // A fresh instance on each call, so values from an earlier read don't survive when the
        // section is now missing.
        clientSide = new ClientSide();
        JSONObject section = getSection(CLIENT_SIDE_PREFIX);
        if (section != null) {
            // The has() check keeps an absent key null, whereas optInt alone would give 0.
            clientSide.vastLoadTimeout = section.has("vastLoadTimeout") ? section.optInt("vastLoadTimeout") : null;
            clientSide.loadVideoTimeout = section.has("loadVideoTimeout") ? section.optInt("loadVideoTimeout") : null;
            clientSide.isDebugMode = section.optBoolean("isDebugMode", false);
        }
        // Returns true in every case, including when the section is absent.
        return true;
    }

    /**
     * A clientSide value as a string (an object value such as customParams gives its JSON text),
     * or null.
     */
    public String getDFPClientParam(JalvilixConfig.DFPClientParam param) {
        // The key is the prefix plus param.toString(); the null argument is the default given to
        // getString.
        return getString(CLIENT_SIDE_PREFIX + param.toString(), null);
    }

    /**
     * The free-form key-values of the section: every string entry that is set.
     */
    public HashMap<String, String> getDFPKeyValues() {
        HashMap<String, String> keyValues = new HashMap<>();
        JSONObject section = getSection(PATH_PREFIX);
        if (section == null) {
            return keyValues;
        }
        Iterator<String> keys = section.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = section.opt(key);
            // A value that is just its own key in brackets, e.g. "[site]" under key "site", is
            // left out; non-string values, such as the clientSide object, are skipped as well.
            if (value instanceof String && !value.equals("[" + key + "]")) {
                keyValues.put(key, (String) value);
            }
        }
        return keyValues;
    }
}
