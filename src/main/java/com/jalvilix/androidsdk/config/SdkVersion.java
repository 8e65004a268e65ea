/*
 * Holds the SDK version as a single compile-time string constant.
 */
package com.jalvilix.androidsdk.config;

public final class SdkVersion {
    /**
     * SDK version string.
     */
    public static final String version = "v1.a.0.3";
}
