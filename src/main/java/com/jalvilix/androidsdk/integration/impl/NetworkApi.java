/*
 * Stores the user agent in JalvilixNetwork's static fields, where SDK and player requests read it.
 */
package com.jalvilix.androidsdk.integration.impl;

import com.jalvilix.androidsdk.integration.api.NetworkAPI;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

/**
 * Network settings, kept in JalvilixNetwork for every SDK and player request.
 */
public class NetworkApi extends NetworkAPI {

    /**
     * Used as the User-Agent of the API requests and of the media requests of players created
     * afterwards; the X-Jalvilix-User-Agent header keeps the SDK's own.
     */
    @Override
    public void setUserAgent(String userAgent) {
        // Static, so it applies to every SDK instance in the process.
        JalvilixNetwork.userAgent = userAgent;
        // The proxy server's user agent is set to the same value.
        JalvilixNetwork.proxyServerUserAgent = userAgent;
    }
}
