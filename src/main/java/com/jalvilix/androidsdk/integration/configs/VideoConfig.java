/*
 * Mutable playback, ad, DRM and failover settings with public defaults that callers change
 * directly. The static constants give the starting values of the grace period, UPID period,
 * midroll grace reset and metadata fetch fields, so code can compare a field against its default.
 * Nothing here validates ranges or links fields to each other.
 */
package com.jalvilix.androidsdk.integration.configs;

import java.util.HashMap;
import java.util.Map;

public class VideoConfig {

    /**
     * 2 * 60.0 evaluates to 120.0.
     */
    public static final double GRACE_PERIOD = 2 * 60.0;
    public static final double UPID_PERIOD = 4.0;
    public static final boolean RESET_GRACE_PERIOD_FOR_MIDROLLS = true;
    public static final boolean IS_METADATA_FETCH_ENABLED = true;

    public double adPolicySkipAdPodsPeriod = GRACE_PERIOD;
    public double upidPeriod = UPID_PERIOD;
    public long metadataLookupTimeout = 45000;
    public boolean resetGracePeriodForMidrolls = RESET_GRACE_PERIOD_FOR_MIDROLLS;
    public boolean applyGracePeriodtoNaturalPlayback = false;
    public String skippableAds = "disabled";
    public boolean isMetadataFetchEnabled = IS_METADATA_FETCH_ENABLED;
    public boolean restartWhenCompleted = false;
    public boolean isAdTrackingEnabled = true;
    public boolean isAdvancedVodExperienceEnabled = true;
    public boolean isImaSdkEnabled = false;
    public String drmLicenseType = "widevine";
    public String drmLicenseUrl = null;
    /**
     * Starts empty; callers fill this same map.
     */
    public Map<String, String> drmPropertyStrings = new HashMap<>();
    public long failoverTimeout = 3 * 60 * 1000; // 180,000 ms
    public long failoverChannelThreshold = 4L;
    public int minDurationForQualityIncreaseMs = 10_000;
    public int maxDurationForQualityDecreaseMs = 15_000;
    public int playerLoadThresholdMs = 10_000;
    /**
     * 1_000 * 40 evaluates to 40,000 ms.
     */
    public int playerStallThresholdMs = 1_000 * 40;
}
