/*
 * Reads the Adobe Heartbeat plugin's flags and its context sections once in the constructor, then
 * builds the nested Nielsen settings as a separate PluginSetting.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import org.json.JSONObject;

/**
 * Adobe Heartbeat plugin settings under "plugins/heartbeat/": flags isHb2Enabled,
 * isChapterTrackingEnabled, isAdTrackingEnabled; contexts under "mapping/{video,chapter,ad}/context";
 * Nielsen values under "nielsen".
 */
public class HeartbeatConfig extends PluginSetting {

    static final String PATH_PREFIX = "plugins/heartbeat/";

    public boolean mIsHb2Enabled;
    public boolean mIsChapterTrackingEnabled;
    public boolean mIsAdTrackingEnabled;
    public JSONObject mVideoContextData;
    public JSONObject mChapterContextData;
    public JSONObject mAdContextData;
    public HeartbeatNielsenConfig heartbeatNielsen;

    public HeartbeatConfig() {
        super(PATH_PREFIX, JalvilixConfig.createDefaultJSON(JalvilixConfig.HeartbeatFields.class), JalvilixConfig.Plugin.heartbeat, JalvilixConfig.HeartbeatFields.class);
        // Hb2 is off unless it is set, while chapter and ad tracking are on unless they are
        // explicitly false.
        mIsHb2Enabled = getBoolean(PATH_PREFIX + "isHb2Enabled", false);
        mIsChapterTrackingEnabled = getBoolean(PATH_PREFIX + "isChapterTrackingEnabled", true);
        mIsAdTrackingEnabled = getBoolean(PATH_PREFIX + "isAdTrackingEnabled", true);
        // Each context is taken as a JSON section and kept as a field rather than read on each
        // use.
        mVideoContextData = getSection(PATH_PREFIX + "mapping/video/context");
        mChapterContextData = getSection(PATH_PREFIX + "mapping/chapter/context");
        mAdContextData = getSection(PATH_PREFIX + "mapping/ad/context");
        // A separate PluginSetting under "plugins/heartbeat/nielsen/" with its own defaults,
        // registered to the same heartbeat plugin.
        heartbeatNielsen = new HeartbeatNielsenConfig();
    }
}
