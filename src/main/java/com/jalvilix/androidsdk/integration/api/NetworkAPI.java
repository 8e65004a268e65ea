package com.jalvilix.androidsdk.integration.api;

/**
 * Network settings applied to SDK requests.
 */
public abstract class NetworkAPI {

    /**
     * Sets the User Agent.
     *
     * @param userAgent - the user agent to use.
     * */
    public abstract void setUserAgent(String userAgent);

}
