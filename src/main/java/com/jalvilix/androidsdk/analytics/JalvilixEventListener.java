/*
 * Gives every plugin method an empty default, so a plugin overrides only the events it uses.
 * process forwards to handleCommand. onStop calls release, which sets lifecycleState; subclasses
 * check that flag to stop sending.
 */
package com.jalvilix.androidsdk.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;

/**
 * Base of every analytics plugin that AnalyticsManager creates: each handler does nothing until a
 * plugin overrides it.
 */
public abstract class JalvilixEventListener implements AnalyticsPluginCommand {

    /** True once the plugin is released. */
    protected boolean lifecycleState = false;

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    /** The SDK is closing: the plugin is released. */
    @Override
    public void onStop() {
        // Because stopping maps to release, subclass overrides of release, such as ending sessions
        // or shutting down threads, run when the SDK closes.
        release();
    }

    @Override
    public JSONObject process(Command cmd, JSONObject params) {
        // Subclasses answer commands by overriding handleCommand rather than process.
        return handleCommand(cmd, params);
    }

    public JSONObject handleCommand(Command cmd, JSONObject params) {
        return null;
    }

    @Override
    public boolean onDataEvent(DataEvent ev, String param, Bundle extra) {
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent ev, Bundle extra) {
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent ev, Bundle extra) {
        return false;
    }

    @Override
    public void attachUi(JalvilixPlayerUI playerUi) {
    }

    public void reset() {
    }

    public void release() {
        // Subclasses that override release must call super, or this flag stays false.
        lifecycleState = true;
    }
}
