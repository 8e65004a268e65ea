/*
 * Keeps analytics metadata for the loaded video and resolves configured heartbeat values against
 * it. On a video-load or new-program-metadata data event, it replaces its derived_metadata JSON
 * and rebuilds the video, chapter and ad maps from the heartbeat context-data configs, mapping
 * each configured value through the derived metadata. The getters then run those maps through
 * macro replacement and overlay any customMetadata entries. resolveValue does the same
 * derived-then-macro lookup for a single configured field. The derived metadata is the state
 * shared between the event callback and the readers, and only its assignment is synchronized.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles getting and providing updated metadata for analytics.
 */
public class HeartbeatMetadataManager implements JalvilixGlobals.JalvilixDataEventListener {

    private final static String SDK_NAME = "Jalvilix";
    private final static String OPERATING_SYSTEM_KEY = "Mobile Operating System";
    private final static String DEVICE_TYPE = "Mobile";
    private final static String NETWORK_KEY = "Network";
    private final static String APP_NAME = "JalvilixRefApp";

    private final static String TAG = "DefaultAdobeHeartCustomMetadataManager";

    /**
     * These three maps hold values after derived lookup but before macro replacement.
     * refreshMetadata clears and reassigns them.
     */
    private HashMap<String, String> adMetadata = new HashMap<>();
    private HashMap<String, String> chapterMetadata = new HashMap<>();
    private HashMap<String, String> videoMetadata = new HashMap<>();
    /**
     * Starts empty, so a lookup made before the first data event finds no key and falls back to
     * the configured string itself.
     */
    private JSONObject derivedMetadata = new JSONObject();
    /**
     * Never assigned in this class. When it is set, its entries override same-named keys in the
     * output of every getter.
     */
    protected JSONObject customMetadata;

    public HeartbeatMetadataManager() {
        AnvtLog.d(TAG, "Creating default custom handler.");
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getNetworkType() {
        return NETWORK_KEY;
    }

    /**
     * Resolves the value configured for the given heartbeat field, first through the derived metadata
     * of the loaded video and then through the macro manager.
     * @param heartbeatFields the field whose configured value is resolved
     * @param defaultValue returned when no value can be resolved
     * @return the resolved value or the default value
     */
    public String resolveValue(JalvilixConfig.HeartbeatFields heartbeatFields, String defaultValue) {

        // check original, see if it's nested in derived metadata
        String metadataParamString = heartbeatFields.getValue();
        // A null or empty configured value returns the default straight away, without consulting
        // derived metadata or macros.
        if (metadataParamString == null || metadataParamString.length() == 0) {
            return defaultValue;
        }

        // If the configured value names a derived key, that key's value replaces it. For example,
        // "show" with derived {"show":"Evening"} becomes "Evening". Otherwise the configured
        // string itself is passed on.
        String s = derivedMetadata.optString(metadataParamString, null);
        if (s != null) {
            metadataParamString = s;
        }

        // Without a macro manager, the derived or literal string is returned as it is, and the
        // default is not applied.
        if (MacroManager.getInstance() ==  null) {
            return metadataParamString;
        }

        // Finally, check for macros native to jalvilix
        if (MacroManager.getInstance().replaceMacros(metadataParamString).isEmpty()) {
            return defaultValue;
        } else {
            return MacroManager.getInstance().replaceMacros(metadataParamString);
        }
    }

    // These are populated when a video is loaded or new program metadata arrives.
    public HashMap<String, String> getVideoMetadata() {
        // Each getter builds a new map on every call, so changing the result does not alter the
        // stored maps.
        return resolveMacros(videoMetadata);
    }

    public HashMap<String, String> getChapterMetadata() {
        return resolveMacros(chapterMetadata);
    }

    public HashMap<String, String> getAdMetadata() {
        return resolveMacros(adMetadata);
    }

    /**
     * Copies each entry, macro-replaced when a manager exists, into a new map. A null input still
     * returns a map, holding only the custom entries.
     */
    private HashMap<String, String> resolveMacros(HashMap<String, String> inputData) {
        MacroManager mgr = MacroManager.getInstance();
        HashMap<String, String> outputData = new HashMap<>();

        if (inputData != null) {
            for (String key : inputData.keySet()) {
                String val = inputData.get(key);
                if (mgr != null) {
                    outputData.put(key, mgr.replaceMacros(val));
                } else {
                    outputData.put(key, val);
                }
            }
        }

        // Custom entries are written last, so they win on key collisions. optString turns
        // non-string JSON values into text.
        if (customMetadata != null) {
            Iterator iter = customMetadata.keys();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                outputData.put(key, customMetadata.optString(key));
            }
        }

        return outputData;
    }


    // Parses the metadata config macros and resolves them to their actual referenced derived metadata values (if possible).
    private HashMap<String, String> parseContext(JSONObject metadataConfig) {
        HashMap<String, String> mappedContextHash = new HashMap<>();

        Iterator<String> iter = metadataConfig.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = metadataConfig.optString(key);
            // Each config value is treated as the name of a derived key. For example,
            // {"vid":"video_id"} with derived {"video_id":"123"} gives vid→"123", while an unknown
            // name keeps its literal text.
            String derivedValue = derivedMetadata.optString(value, null);
            if (derivedValue != null) {
                value = derivedValue;
            }

            // Entries whose final value is empty are dropped, so the map holds only non-empty
            // values.
            if (value.length() == 0) {
                continue;
            }
            mappedContextHash.put(key, value);
        }

        return mappedContextHash;
    }

    /**
     * Must run after derivedMetadata is replaced. The clears matter when a context config is null
     * or its tracking flag is off: that map then stays empty instead of holding the previous
     * video's values.
     */
    private void refreshMetadata() {
        adMetadata.clear();
        videoMetadata.clear();
        chapterMetadata.clear();

        // update video context data
        if (JalvilixConfig.getInstance().heartbeat.mVideoContextData != null) {
            videoMetadata = parseContext(JalvilixConfig.getInstance().heartbeat.mVideoContextData);
        }

        if (JalvilixConfig.getInstance().heartbeat.mChapterContextData != null
                && JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
            chapterMetadata = parseContext(JalvilixConfig.getInstance().heartbeat.mChapterContextData);
        }

        if (JalvilixConfig.getInstance().heartbeat.mAdContextData != null
                && JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled) {
            adMetadata = parseContext(JalvilixConfig.getInstance().heartbeat.mAdContextData);
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String configString, Bundle extra) {
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                // Assumes extra is non-null. A payload without videoJson is ignored.
                if (extra.getString("videoJson") == null) {
                    return false;
                }
                JSONObject config = new JSONObject(extra.getString("videoJson"));

                JSONObject derivedMetadata = null;

                if (config.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = config.optJSONObject("derived_metadata");
                }

                // A payload without derived_metadata leaves the previous derived metadata and maps
                // unchanged.
                if (derivedMetadata != null) {
                    // new video, refresh the data list
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    refreshMetadata();
                }

                return false;

            } catch (JSONException ex) {
                // A parse failure only prints the stack trace. The existing state is kept, and the
                // method falls through to return false.
                ex.printStackTrace();
            }
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                JSONObject config = new JSONObject(extra.getString("metaDataString"));

                // Program metadata may wrap its fields in an "event" object. That object is used
                // when present, and the top level otherwise.
                if (config.optJSONObject("event") != null) {
                    config = config.optJSONObject("event");
                }

                JSONObject derivedMetadata = null;

                if (config.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = config.optJSONObject("derived_metadata");
                }

                if (derivedMetadata != null) {
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    refreshMetadata();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Both branches return false.
        return false;
    }
}
