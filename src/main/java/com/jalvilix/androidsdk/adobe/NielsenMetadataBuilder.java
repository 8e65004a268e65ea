/*
 * Builds Nielsen content, ad and channel metadata maps from the heartbeat Nielsen config each time
 * a video loads or new program metadata arrives. Each configured parameter is looked up as a key
 * in the payload's derived_metadata and then macro-replaced, with a fixed default when the
 * parameter is unset or the result is empty. Every build replaces all three maps. They are null
 * until the first successful build, and the getters hand out the stored maps directly.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.configs.HeartbeatNielsenConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that builds custom metadata for Nielsen requests
 */
public class NielsenMetadataBuilder extends JalvilixEventListener {

    private final static String TAG = NielsenMetadataBuilder.class.getSimpleName();

    /**
     * Null until buildMetadata first runs, then reassigned as new maps on every build.
     */
    private Map<String, Object> contentMetadata;
    private Map<String, Object> adMetadata;
    private Map<String, Object> channelMetadata;

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle args) {
        // Build the metadata using the Jalvilix configs
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                if (args.getString("videoJson") == null) {
                    return false;
                }
                // The load payload is used at its top level, and its derived_metadata is read from
                // there.
                JSONObject config = new JSONObject(args.getString("videoJson"));

                buildMetadata(config);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            //new program metadata received
            try {
                // Unlike the load path, this requires an "event" wrapper. getJSONObject throws
                // JSONException when it is absent, which is caught below, so no rebuild happens.
                JSONObject config = new JSONObject(args.getString("metaDataString")).getJSONObject("event");
                buildMetadata(config);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Getters for the various metadata
     **/
    public Map<String, Object> getContentMetadata() {
        return contentMetadata;
    }

    public Map<String, Object> getAdMetadata() {
        return adMetadata;
    }

    public Map<String, Object> getChannelMetadata() {
        return channelMetadata;
    }

    private void buildMetadata(JSONObject config) {
        /**
         * The MacroManager is used to replace any macros in the configs if there is a macro
         */
        MacroManager macroManager = MacroManager.getInstance();
        // Without a macro manager nothing is built, and the maps from the previous build remain.
        if (macroManager == null) {
            AnvtLog.e(TAG, "MacroManager is null");
            return;
        }

        //Get derived data from the config from the platform
        JSONObject derivedData = config.optJSONObject("derived_metadata");
        if (derivedData == null) {
            AnvtLog.e(TAG, "Derived Metadata is null");
            // With an empty object, each parameter resolves to its own configured string after
            // macro replacement.
            derivedData = new JSONObject();
        }

        HeartbeatNielsenConfig nielsenConfig = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen;
        // Build content metadata
        contentMetadata = new HashMap<>();
        contentMetadata.put("type", "content");
        contentMetadata.put("assetid", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()), "assetid"));
        contentMetadata.put("program", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.program.toString()), "program"));
        contentMetadata.put("title", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.title.toString()), "title"));
        contentMetadata.put("length", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.length.toString()), "length"));
        contentMetadata.put("segA", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.title.toString()), "title"));
        contentMetadata.put("segB", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.segB.toString()), "segB"));
        contentMetadata.put("segC", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.segC.toString()), "segC"));
        // adloadtype and adModel fall back to the literal "2" when unresolved.
        contentMetadata.put("adloadtype", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.adLoadType.toString()), "2"));
        contentMetadata.put("adModel", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.adModel.toString()), "2"));
        contentMetadata.put("airdate", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.airDate.toString()), "airdate"));
        contentMetadata.put("isfullepisode", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.isFullEpisode.toString()), "isfullepisode"));
        // subbrand and channelName take the raw config value, with no derived lookup, macros or
        // default, so they can be null.
        contentMetadata.put("subbrand", nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.vcID.toString()));

        AnvtLog.d(TAG, "Heartbeat Nielsen metadataInfo is:" + contentMetadata.toString());

        // Build ad Metadata
        adMetadata = new HashMap<>();
        adMetadata.put("type", "ad");
        // The ad map holds only its type and the same assetid resolution as the content map.
        adMetadata.put("assetid", resolveParam(macroManager, derivedData, nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()), "assetid"));

        AnvtLog.d(TAG, "Heartbeat Nielsen adMetadataInfo is:" + adMetadata.toString());

        // Build channel data
        channelMetadata = new HashMap<>();
        channelMetadata.put("channelName", nielsenConfig.getParam(JalvilixConfig.HeartbeatNielsenParams.channel.toString()));

        AnvtLog.d(TAG, "Heartbeat Nielsen channelInfo is:" + channelMetadata.toString());
    }

    /**
     * For example, configKey "show" with derived {"show":"News"} passes "News" to replaceMacros. A
     * key missing from derived passes configKey itself. A null key, or a null or empty result,
     * returns defaultValue.
     */
    private String resolveParam(MacroManager macroManager, JSONObject derivedData, String configKey, String defaultValue) {
        if (configKey == null)
            return defaultValue;

        String value = macroManager.replaceMacros(derivedData.optString(configKey, configKey));
        if (value != null && !value.isEmpty()) {
            return value;
        } else {
            return defaultValue;
        }
    }
}
