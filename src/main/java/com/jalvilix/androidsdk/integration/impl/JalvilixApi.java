/*
 * Queues MCP feed requests on the SDK and forwards close to it.
 */
package com.jalvilix.androidsdk.integration.impl;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.integration.api.JalvilixAPI;

import java.util.ArrayList;

/**
 * Feed requests and shutdown of the SDK instance.
 */
public class JalvilixApi extends JalvilixAPI {

    private final JalvilixSdkImpl sdk;

    public JalvilixApi(JalvilixSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * Queues the fetch; each feed fetched is sent as DataEvent.MCP_FEED_READY.
     *
     * @return false when the SDK is not running
     */
    @Override
    public boolean getMCPFeed(ArrayList<String> feedURLs) {
        Bundle arguments = new Bundle();
        // The URL list is carried in the Bundle under the key "urls".
        arguments.putStringArrayList("urls", feedURLs);
        // The null third argument is passed through to queueRequest unchanged.
        return sdk.queueRequest(CommandProcessor.PlaybackCommand.JALVILIX_GET_MCP_FEED, arguments, null);
    }

    @Override
    public boolean close() {
        // Closing through this API is the same as calling sdk.close().
        return sdk.close();
    }
}
