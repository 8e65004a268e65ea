/*
 * Routes Nielsen opt-out URL calls to the analytics plugins as commands on sdk.localListener. A
 * null localListener is treated as a closed SDK, so setting fails and getting gives null.
 */
package com.jalvilix.androidsdk.integration.impl;

import com.jalvilix.androidsdk.analytics.AnalyticsPluginCommand;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.integration.api.AnalyticsAPI;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the analytics settings to the plugins through the SDK's AnalyticsManager.
 */
public class AnalyticsApi extends AnalyticsAPI {

    private static final String TAG = AnalyticsApi.class.getSimpleName();

    private final JalvilixSdkImpl sdk;

    public AnalyticsApi(JalvilixSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * The Nielsen plugins answer nothing on a set, so true means the URL was handed to them.
     */
    @Override
    public boolean setNielsenUserOptOutUrl(String optOutUrl) {
        // Checked first because a closed SDK has no listener to process the command.
        if (sdk.localListener == null) {
            AnvtLog.e(TAG, "setNielsenUserOptOutUrl: the SDK is closed");
            return false;
        }
        try {
            // The URL goes in a one-key object {"optOutUrl": url}; any answer from process is
            // ignored.
            sdk.localListener.process(AnalyticsPluginCommand.Command.NIELSEN_SET_OPT_OUT_URL, new JSONObject().put("optOutUrl", optOutUrl));
            return true;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "setNielsenUserOptOutUrl: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getNielsenUserOptOutUrl() {
        if (sdk.localListener == null) {
            return null;
        }
        // The get command carries an empty object, and the URL is read from the reply.
        JSONObject result = sdk.localListener.process(AnalyticsPluginCommand.Command.NIELSEN_GET_OPT_OUT_URL, new JSONObject());
        // No reply, or a reply without the key, gives null; e.g. {"optOutUrl":"x"} gives "x".
        return result == null ? null : result.optString("optOutUrl", null);
    }
}
