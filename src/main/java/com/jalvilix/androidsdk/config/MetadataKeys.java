/*
 * Central table of string keys and event names shared by the analytics code. Short prefixed keys
 * such as "a:id" are the field names written into event query maps, mostly as the target values of
 * AnalyticsConfig's lookup tables. Plain camel-case keys name customer metadata that DataPackager
 * reads when building JSON bodies. The *Event strings are event ids that EventDispatcher stores
 * under eventId.
 */
package com.jalvilix.androidsdk.config;

public class MetadataKeys {
    /**
     * Filled by the SDK itself rather than translated from caller fields: trackerId and sessionId
     * by DataPackager.buildBaseFields, eventId by EventDispatcher, and userLocation by
     * buildLocationFields.
     */
    public static final String trackerId = "t:id";
    public static final String sessionId = "s:id";
    public static final String eventId = "e:id";
    public static final String userLocation = "u:loc";

    /**
     * Targets of AnalyticsConfig.contentMetadataFields. deviceType, deviceOs, playerType and
     * userId are also filled by buildBaseFields. combineFields adds content fields after base
     * fields, so a translated content value under one of these keys replaces the base value.
     */
    public static final String assetType = "a:type";
    public static final String deviceType = "d:type";
    public static final String deviceOs = "d:os";
    public static final String assetId = "a:id";
    public static final String playerType = "p:type";
    public static final String playerVersion = "p:ver";
    public static final String streamType = "a:stream_type";
    public static final String userId = "u:id";

    /**
     * Targets of AnalyticsConfig.linearMetadataFields, e.g. caller key "channel_id" becomes
     * "l:channel_id".
     */
    public static final String linearChannelId = "l:channel_id";
    public static final String linearEventId = "l:event_id";
    public static final String linearEventType = "l:event_type";

    /**
     * Targets of AnalyticsConfig.adMetadataFields, e.g. caller key "pod_position" becomes
     * "ad:pod_pos".
     */
    public static final String adId = "ad:id";
    public static final String adName = "ad:ad_name";
    public static final String adPodName = "ad:pod_name";
    public static final String adPodPosition = "ad:pod_pos";

    /**
     * watchSeconds, watchHotSpots and qualityBitrate are the targets of
     * AnalyticsConfig.playingEventFields for caller keys "sec", "hot_spots" and "bitrate".
     */
    public static final String watchSeconds = "w:sec";
    public static final String watchHotSpots = "w:hs";
    public static final String qualityBitrate = "q:bitrate";
    public static final String qualityPlayerBitrate = "q:p_bitrate";
    public static final String qualityStartTime = "q:start_time";


    /**
     * Each value equals its own name, and AnalyticsConfig's customer tables map every such name to
     * itself. That lets DataPackager look up literals such as "title" directly in the merged
     * customer maps.
     */
    public static final String contentTitle = "title";
    public static final String contentDescription = "description";
    public static final String programName = "programName";
    public static final String seasonNumber = "seasonNumber";
    public static final String episodeNumber = "episodeNumber";
    public static final String thumbnailUrl = "thumbnailUrl";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String publishedTime = "publishedTime";
    public static final String duration = "duration";
    public static final String videoSrc = "videoSrc";
    public static final String videoType = "videoType";
    public static final String customData = "customData";

    /**
     * Event ids passed to EventDispatcher, which writes them under eventId ("e:id") in the sent
     * fields.
     */
    public static final String playerLoadedEvent = "player_loaded";
    public static final String videoStartEvent = "video_start";
    public static final String contentStartEvent = "content_start";
    /**
     * The two put_* ids are the only ids dispatchCustomerPayload accepts. This one selects the
     * videos path, and putProgramChangedMetadataEvent selects the events path.
     */
    public static final String putContentStartMetadataEvent = "put_content_start_metadata";
    public static final String videoStartFailEvent = "video_start_fail";
    public static final String playFailEvent = "play_fail";
    public static final String bitrateChangedEvent = "bitrate_changed";
    public static final String rebufferEvent = "rebuffer";
    public static final String videoPauseEvent = "video_pause";
    public static final String videoCompleteEvent = "video_complete";

    public static final String adStartEvent = "ad_start";
    public static final String adFirstQuarterEvent = "ad_first_quarter";
    public static final String adSecondQuarterEvent = "ad_second_quarter";
    public static final String adThirdQuarterEvent = "ad_third_quarter";
    public static final String adSkipEvent = "ad_skip";
    public static final String adCompleteEvent = "ad_complete";

    public static final String interactionVideoPauseEvent = "interaction_video_pause";
    public static final String interactionVideoStopEvent = "interaction_video_stop";
    public static final String interactionVideoPlayEvent = "interaction_video_play";
    public static final String interactionVideoSeekEvent = "interaction_video_seek";

    public static final String programChangedEvent =  "program_changed";
    public static final String putProgramChangedMetadataEvent =  "put_program_changed_metadata";

    public static final String playingEvent = "playing";

    public static final String exitsBeforeVideoStartEvent = "exits_before_video_start";


}
