/*
 * Reads the Adobe Experience plugin settings. When a mapping section exists under
 * plugins/adobeExperienceConfig/mapping, it copies the ad, chapter and video context sections into
 * public fields. It also gathers the adBreak, ad, video and chapter mapping sections into one
 * mDefaultValues object, keyed by those names.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeExperienceConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/adobeExperienceConfig/";
    public Integer debugLevel = 0;

    public JSONObject mDefaultValues;
    public JSONObject mAdContextData;
    public JSONObject mVideoContextData;
    public JSONObject mChapterContextData;
    public Map<String, String> videoCustomMetadata;
    public Map<String, String> adCustomMetadata;

    public AdobeExperienceConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.AdobeExperienceParams.class), JalvilixConfig.Plugin.adobeExperience, JalvilixConfig.AdobeExperienceParams.class);
        // All mapping fields, mDefaultValues included, stay null when this section is absent, so
        // readers must null-check them.
        JSONObject mapping = getSection(PATH_PREFIX + "mapping");
        if (mapping != null) {
            mAdContextData = getSection(PATH_PREFIX + "mapping/ad/context");
            mChapterContextData = getSection(PATH_PREFIX + "mapping/chapter/context");
            mVideoContextData = getSection(PATH_PREFIX + "mapping/video/context");
            // This must be created before the putMappingObject calls below, because they write
            // into it.
            mDefaultValues = new JSONObject();
            putMappingObject("adBreak", PATH_PREFIX + "mapping/adBreak");
            putMappingObject("ad", PATH_PREFIX + "mapping/ad");
            putMappingObject("video", PATH_PREFIX + "mapping/video");
            putMappingObject("chapter", PATH_PREFIX + "mapping/chapter");
        }
    }

    /**
     * Copies one section into mDefaultValues under key; for example, the section at
     * plugins/adobeExperienceConfig/mapping/ad becomes mDefaultValues["ad"]. A section that yields
     * null adds no key.
     */
    private void putMappingObject(String key, String path) {
        JSONObject mappingObj = getSection(path);
        if (mappingObj != null) {
            try {
                mDefaultValues.put(key, mappingObj);
            } catch (JSONException ex) {
                AnvtLog.w("TAG", "Unable to parse config obj: " + key + "->" + path);
            }
        }
    }
}
