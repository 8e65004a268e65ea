/*
 * Hands VPAID ads to the view given at construction. When there is no view, it publishes a
 * non-retryable VIDEO_PLAYBACK_ERROR instead, so the failure looks like any other VPAID error.
 * Calls made after the lifecycle is closed are logged and dropped.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

/**
 * Plays VPAID ads in the player's JalvilixVpaidView; the view reports the ad's start, end and
 * errors as video events.
 */
public class VpaidManager extends PlayerLifecycle {
    private static final String TAG = "VpaidManager";

    /**
     * May be null; loadAd checks it on every call.
     */
    private final JalvilixVpaidView vpaidView;

    public VpaidManager(JalvilixVpaidView vpaidView) {
        this.vpaidView = vpaidView;
    }

    public void loadAd(VastAd ad) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        if (vpaidView == null) {
            AnvtLog.e(TAG, "No VPAID view in the player UI; VPAID ad not played.");
            // Reported like a failed VPAID ad, so the playlist moves on.
            Bundle info = new Bundle();
            info.putBoolean("canRetry", false);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, info);
            return;
        }
        vpaidView.loadAd(ad);
    }

    /**
     * Holds no per-ad state, so there is nothing to clear.
     */
    @Override
    protected void reset() {
    }
}
