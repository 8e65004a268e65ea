/*
 * Resolves the configured Adobe field values and context-data maps. A configured value is first
 * looked up as a key of derivedMetadata, which onDataEvent captures from the latest
 * VIDEO_LOAD_SUCCESS or NEW_PROGRAM_METADATA, and then goes through MacroManager. Until such an
 * event arrives, values pass through unchanged except for macros. Entries of heartbeatConfig
 * override anything the config mapping produced.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the session, ad and chapter metadata and the mapped field values that
 * AdobeExperiencePlugin sends, from the adobeExperienceConfig mapping, the derived metadata of the
 * loaded video or program, Jalvilix macros and the caller's "heartbeat" user data.
 */
public class AdobeDataHelper {

    /**
     * Replaced as a whole, never merged; it is read and replaced only under this object's lock.
     */
    private JSONObject derivedMetadata = new JSONObject();
    // Caller data from userData.heartbeat; applied last, over the configured keys.
    protected JSONObject heartbeatConfig;

    /**
     * The value mapped for the field in any section of the config mapping (video, ad, adBreak,
     * chapter), resolved through the derived metadata and macros; the default when unmapped or empty.
     */
    public String getFieldValue(JalvilixConfig.AdobeExperienceFields field, String defaultValue) {
        // The mapping holds sections such as video, ad, adBreak and chapter. The first section
        // found that has the field supplies the value.
        JSONObject mapping = JalvilixConfig.getInstance().adobeExperienceConfig.mDefaultValues;
        if (mapping == null) {
            return defaultValue;
        }
        String value = null;
        Iterator<String> sections = mapping.keys();
        while (value == null && sections.hasNext()) {
            JSONObject section = mapping.optJSONObject(sections.next());
            if (section != null) {
                // A section without the field yields null, so the search goes on to the next
                // section.
                value = section.optString(field.toString(), null);
            }
        }
        value = resolve(value);
        // For example, videoName mapped to "title" with derived metadata {"title":"News"} returns
        // "News". An unmapped field, or one that resolves to empty, returns defaultValue.
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    public HashMap<String, String> getSessionMetadata() {
        return buildMetadata(JalvilixConfig.getInstance().adobeExperienceConfig.mVideoContextData);
    }

    public HashMap<String, String> getAdMetadata() {
        return buildMetadata(JalvilixConfig.getInstance().adobeExperienceConfig.mAdContextData);
    }

    public HashMap<String, String> getChapterMetadata() {
        return buildMetadata(JalvilixConfig.getInstance().adobeExperienceConfig.mChapterContextData);
    }

    // A config value that names a derived metadata key is replaced by that key's value; macros are
    // then replaced.
    private synchronized String resolve(String value) {
        if (value == null) {
            return null;
        }
        // A value that is not a derived key stays itself. For example, "title" becomes the derived
        // title, while "Fixed" stays "Fixed".
        value = derivedMetadata.optString(value, value);
        MacroManager mgr = MacroManager.getInstance();
        // Without a MacroManager instance, macros are left as written.
        return mgr != null ? mgr.replaceMacros(value) : value;
    }

    /**
     * A fresh map on every call; entries that resolve to empty strings are dropped.
     */
    private HashMap<String, String> buildMetadata(JSONObject context) {
        HashMap<String, String> outputData = new HashMap<>();
        if (context != null) {
            Iterator<String> keys = context.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string config values into their string form before
                // resolving.
                String value = resolve(context.optString(key));
                if (value != null && !value.isEmpty()) {
                    outputData.put(key, value);
                }
            }
        }
        // Heartbeat entries are not resolved, and they replace same-named keys. Unlike config
        // entries, empty values are kept.
        if (heartbeatConfig != null) {
            Iterator<String> keys = heartbeatConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                outputData.put(key, heartbeatConfig.optString(key));
            }
        }
        return outputData;
    }

    /**
     * Keeps the derived metadata of the loaded video and of each new live program.
     */
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle extra) {
        try {
            JSONObject config = null;
            // For these two events the extra bundle must not be null.
            if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS && extra.getString("videoJson") != null) {
                config = new JSONObject(extra.getString("videoJson"));
            } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA && extra.getString("metaDataString") != null) {
                config = new JSONObject(extra.getString("metaDataString"));
                // Program metadata may nest its fields in an "event" object; derived_metadata is
                // then read from that object.
                if (config.optJSONObject("event") != null) {
                    config = config.optJSONObject("event");
                }
            }
            // A payload without derived_metadata keeps the previous values.
            if (config != null && config.optJSONObject("derived_metadata") != null) {
                synchronized (this) {
                    derivedMetadata = config.optJSONObject("derived_metadata");
                }
            }
        } catch (JSONException ex) {
            // Malformed JSON is logged and the previous derived metadata stays.
            ex.printStackTrace();
        }
        return false;
    }
}
