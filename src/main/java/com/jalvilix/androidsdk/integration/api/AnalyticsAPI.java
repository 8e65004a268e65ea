package com.jalvilix.androidsdk.integration.api;

/**
 * Analytics settings that the SDK forwards to third-party measurement libraries.
 */
public abstract class AnalyticsAPI {

    /**
     * Set Nielsen's special User Opt-out URL in this setter.
     *
     * The URL is forwarded to the Nielsen SDK.
     *
     * @param optOutUrl The opt-out URL provided by Nielsen.
     *
     * @return true if the URL was accepted.
     */
    public abstract boolean setNielsenUserOptOutUrl( String optOutUrl );

    /**
     * Returns the opt-out URL previously set, for callers that need to show or reuse it.
     */
    public abstract String getNielsenUserOptOutUrl();
}
