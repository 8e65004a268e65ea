/*
 * Contract between AnalyticsManager and each analytics plugin: lifecycle calls, command requests
 * and three event streams. Each event handler returns a boolean, and the plugins shown always
 * return false.
 */
package com.jalvilix.androidsdk.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;

/**
 * What AnalyticsManager asks of every analytics plugin.
 */
public interface AnalyticsPluginCommand {

    /**
     * Nielsen opt-out URL requests that process can carry.
     */
    enum Command {
        NIELSEN_GET_OPT_OUT_URL,
        NIELSEN_SET_OPT_OUT_URL
    }

    void onStart();

    void onPause();

    void onStop();

    /**
     * The reply to a command; JalvilixEventListener returns null unless a plugin overrides
     * handleCommand.
     */
    JSONObject process(Command cmd, JSONObject params);

    boolean onDataEvent(DataEvent ev, String param, Bundle extra);

    boolean onEvent(SdkInfo.PlayerEvent ev, Bundle extra);

    boolean onVideoEvent(VideoEvent ev, Bundle extra);

    void attachUi(JalvilixPlayerUI playerUi);
}
