/*
 * Fixed defaults: a configuration host URL, two timeout values of 10, and a retry limit of 3.
 */
package com.jalvilix.androidsdk.config;

public class DefaultConstants {
    public static final String defaultConfigHost = "https://config.analytics.example";

    public static final long connectTimeoutSeconds = 10;

    public static final long readTimeoutSeconds = 10;

    public static final long maxRetries = 3;
}
