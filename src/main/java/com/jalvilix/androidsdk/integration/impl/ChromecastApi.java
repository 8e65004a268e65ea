/*
 * Sends cast messages through the current player session taken from sdk.video.
 */
package com.jalvilix.androidsdk.integration.impl;

import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.integration.api.CCastAPI;
import com.jalvilix.androidsdk.player.PlayerSession;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Cast messaging through the player session.
 */
public class ChromecastApi extends CCastAPI {

    private static final String TAG = ChromecastApi.class.getSimpleName();

    private final JalvilixSdkImpl sdk;

    public ChromecastApi(JalvilixSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * @return false when there is no player session or the session cannot send it
     */
    @Override
    public boolean sendCustomMessage(String jsonObject) {
        // The session exists only after the player has been set up, as the log message says.
        PlayerSession session = sdk.video.getVideoSession();
        if (session == null) {
            AnvtLog.e(TAG, "sendCustomMessage: no player session, call initPlayer first");
            return false;
        }
        // The result is whatever the session reports for the send.
        return session.sendCustomMessage(jsonObject);
    }
}
