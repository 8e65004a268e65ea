package com.jalvilix.androidsdk.integration.api;

/**
 * Messaging to a connected Cast receiver; the payload is a JSON string.
 */
public abstract class CCastAPI {
    /**
     * Send/Post a custom message to the Cast Receiver channel
     */
    public abstract boolean sendCustomMessage(String jsonObject);

}
