/*
 * Process-wide settings for the analytics session, reached through a lazily created single
 * instance. The constructor fills lookup tables that translate caller field names into the short
 * wire keys from MetadataKeys, then sets network and playback defaults. DataPackager hands these
 * tables to MapConverter when merging fields and reads locationCollectionEnabled in combineFields;
 * EventDispatcher reads networkHost before sending. Every setting is a public mutable field, so a
 * change made through getInstance is seen by every later reader. setLogLevel changes the shared
 * Logger level rather than a field here.
 */
package com.jalvilix.androidsdk.cva.session;

import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.Logger;
import com.jalvilix.androidsdk.config.MetadataKeys;

import java.util.HashMap;

public class AnalyticsConfig {
    /**
     * Tag for the debug lines written by logConfig.
     */
    private static final String logTag = "CVAConfig";
    // a single instance of AnalyticsConfig
    private static AnalyticsConfig instance;

    /**
     * Keys are the names callers use and values are MetadataKeys wire keys, e.g. "media_id" maps
     * to "a:id".
     */
    public HashMap<String, String> contentMetadataFields; // CVA default common content metadata key-value
    public HashMap<String, String> linearMetadataFields;  // CVA default linear metadata key-value
    public HashMap<String, String> adMetadataFields;      // CVA default ads metadata key-value

    /**
     * Both customer tables map each name to the identical string, e.g. "title" to "title". The
     * linear table adds startTime and endTime; the content table has videoSrc and videoType
     * instead.
     */
    public HashMap<String, String> customerContentFields; // Customer defined content metadata key-value
    public HashMap<String, String> customerLinearFields;  // Customer defined linear metadata key-value

    /**
     * Three entries, "sec", "hot_spots" and "bitrate", mapping to w:sec, w:hs and q:bitrate; used
     * by DataPackager.mergePlayingEventFields.
     */
    public HashMap<String, String> playingEventFields;

    public Boolean networkDebugMode;

    /**
     * Not set by the constructor, so it stays null until other code assigns it. While it is null,
     * EventDispatcher queues events and refuses customer payloads.
     */
    public String networkHost;

    public String networkUserAgent;

    /**
     * Starts false. DataPackager.combineFields unboxes it, so it must not be set to null.
     */
    public Boolean locationCollectionEnabled;

    /**
     * Defaults to 10.0 in initPlaybackDefaults.
     */
    public double playingEventDispatchInterval;

    /**
     * Creates the instance on the first call, and every later call returns that same object. This
     * is why field changes are shared by all callers.
     */
    public static AnalyticsConfig getInstance() {
        if (AnalyticsConfig.instance == null) {
            AnalyticsConfig.instance = new AnalyticsConfig();

        }
        return AnalyticsConfig.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance. The three init steps run
     * once, in order: tables, then network, then playback defaults.
     */
    private AnalyticsConfig() {
        this.initMetadataFields();
        this.initNetworkDefaults();
        this.initPlaybackDefaults();
    }

    /**
     * Replaces all six lookup tables with fresh maps holding the built-in entries.
     */
    private void initMetadataFields() {
        // base content metadata
        this.contentMetadataFields = new HashMap<String, String>();
        this.contentMetadataFields.put("content_type", MetadataKeys.assetType);
        this.contentMetadataFields.put("device_type", MetadataKeys.deviceType);
        this.contentMetadataFields.put("device_operation_system", MetadataKeys.deviceOs);
        this.contentMetadataFields.put("media_id", MetadataKeys.assetId);
        this.contentMetadataFields.put("player_type", MetadataKeys.playerType);
        this.contentMetadataFields.put("player_version", MetadataKeys.playerVersion);
        this.contentMetadataFields.put("stream_type", MetadataKeys.streamType);
        this.contentMetadataFields.put("user_id", MetadataKeys.userId);

        // base linear metadata
        this.linearMetadataFields = new HashMap<String, String>();
        this.linearMetadataFields.put("channel_id", MetadataKeys.linearChannelId);
        this.linearMetadataFields.put("event_id", MetadataKeys.linearEventId);
        this.linearMetadataFields.put("event_type", MetadataKeys.linearEventType);

        // base ads metadata
        this.adMetadataFields = new HashMap<String, String>();
        this.adMetadataFields.put("ad_id", MetadataKeys.adId);
        this.adMetadataFields.put("ad_name", MetadataKeys.adName);
        this.adMetadataFields.put("pod_name", MetadataKeys.adPodName);
        this.adMetadataFields.put("pod_position", MetadataKeys.adPodPosition);

        this.customerContentFields = new HashMap<String, String>();
        this.customerContentFields.put("title", MetadataKeys.contentTitle);
        this.customerContentFields.put("description", MetadataKeys.contentDescription);
        this.customerContentFields.put("programName", MetadataKeys.programName);
        this.customerContentFields.put("seasonNumber", MetadataKeys.seasonNumber);
        this.customerContentFields.put("episodeNumber", MetadataKeys.episodeNumber);
        this.customerContentFields.put("thumbnailUrl", MetadataKeys.thumbnailUrl);
        this.customerContentFields.put("videoSrc", MetadataKeys.videoSrc);
        this.customerContentFields.put("videoType", MetadataKeys.videoType);
        this.customerContentFields.put("publishedTime", MetadataKeys.publishedTime);
        this.customerContentFields.put("duration", MetadataKeys.duration);
        this.customerContentFields.put("customData", MetadataKeys.customData);

        this.customerLinearFields = new HashMap<String, String>();
        this.customerLinearFields.put("title", MetadataKeys.contentTitle);
        this.customerLinearFields.put("description", MetadataKeys.contentDescription);
        this.customerLinearFields.put("programName", MetadataKeys.programName);
        this.customerLinearFields.put("seasonNumber", MetadataKeys.seasonNumber);
        this.customerLinearFields.put("episodeNumber", MetadataKeys.episodeNumber);
        this.customerLinearFields.put("thumbnailUrl", MetadataKeys.thumbnailUrl);
        this.customerLinearFields.put("startTime", MetadataKeys.startTime);
        this.customerLinearFields.put("endTime", MetadataKeys.endTime);
        this.customerLinearFields.put("publishedTime", MetadataKeys.publishedTime);
        this.customerLinearFields.put("duration", MetadataKeys.duration);
        this.customerLinearFields.put("customData", MetadataKeys.customData);


        this.playingEventFields = new HashMap<String, String>();
        this.playingEventFields.put("sec", MetadataKeys.watchSeconds);
        this.playingEventFields.put("hot_spots", MetadataKeys.watchHotSpots);
        this.playingEventFields.put("bitrate", MetadataKeys.qualityBitrate);
    }

    private void initNetworkDefaults() {
        this.networkDebugMode = false;
    }

    private void initPlaybackDefaults() {
        this.playingEventDispatchInterval = 10.0;
        this.locationCollectionEnabled = false;
    }

    /**
     * Writes each setting as its own debug line. Maps print in HashMap's string form, e.g.
     * {ad_id=ad:id, ...}, with no fixed entry order.
     */
    public void logConfig() {
        Logger.debug(AnalyticsConfig.logTag, "networkIsOnDebugMode: " + this.networkDebugMode);
        Logger.debug(AnalyticsConfig.logTag, "metadataAdFields: " + this.adMetadataFields);
        Logger.debug(AnalyticsConfig.logTag, "metadataContentGeneralFields: " + this.contentMetadataFields);
        Logger.debug(AnalyticsConfig.logTag, "metadataLinearFields: " + this.linearMetadataFields);
        Logger.debug(AnalyticsConfig.logTag, "metadataPlayingEventFields: " + this.playingEventFields);
        Logger.debug(AnalyticsConfig.logTag, "metadataCustomerContentFields: " + this.customerContentFields);
        Logger.debug(AnalyticsConfig.logTag, "metadataCustomerLinearFields: " + this.customerLinearFields);
        Logger.debug(AnalyticsConfig.logTag, "networkHost: " + this.networkHost);
        Logger.debug(AnalyticsConfig.logTag, "networkUseragent: " + this.networkUserAgent);
        Logger.debug(AnalyticsConfig.logTag, "playingEventDispatchInterval: " + this.playingEventDispatchInterval);
        Logger.debug(AnalyticsConfig.logTag, "privacyLocationCollection: " + this.locationCollectionEnabled);
    }

    /**
     * Treats level as an ordinal of Logger.LogLevel. Values outside the inclusive range from
     * verbose to off are ignored, e.g. -1 leaves the current level unchanged.
     */
    public void setLogLevel(int level) {
        Logger.LogLevel current = Logger.logLevel;
        if((level >= Logger.LogLevel.verbose.ordinal() && level <= Logger.LogLevel.off.ordinal())) {
            Logger.logLevel = Logger.LogLevel.values()[level];
        }
    }
}
