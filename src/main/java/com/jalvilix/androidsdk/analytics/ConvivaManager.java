/*
 * Forwards the SDK's data, player and video callbacks to Conviva video and ad analytics. The
 * constructor starts the Conviva SDK and builds a video client plus an ad client tied to it.
 * onDataEvent, onEvent and onVideoEvent turn each incoming event and Bundle into a ConvivaEvent,
 * and handleEvent turns that into Conviva report calls. Shared fields hold the session key, the ad
 * and ad-pod flags, the playback state, the playhead and the cached metadata maps, and most
 * reports are skipped while no session key is held. A session opens on a successful load and
 * closes on video end, a fatal error or release.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.configs.ConvivaConfig;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.conviva.api.ContentMetadata;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import java.net.URI;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConvivaManager listens for various player state events that it must capture to report
 * playback info to Conviva.
 */

public class ConvivaManager extends JalvilixEventListener implements ConvivaExperienceAnalytics.ICallback {


    private static final String LOG_TAG = "ConvivaManager";

    // Conviva Video Analytics Interface.
    // ex. used to report playback events
    ConvivaVideoAnalytics videoAnalytics;

    // Conviva Ad Analytics Interface.
    // ex. used to report ad events
    ConvivaAdAnalytics adAnalytics;

    Context context;

    // Custom conviva data passed as user data
    private JSONObject userData;

    // Macro resolver instance
    private final MacroManager macroResolver;

    // Conviva config from JalvilixConfig
    private ConvivaConfig convivaConfig;

    // cache of contentMetadata, all values are Strings
    private HashMap<String, String> contentMetadata;

    // cache of contextMetadata
    private HashMap<String, String> contextMetadata;

    // cache of c3ConvivaMetadata
    private HashMap<String, String> c3Metadata;

    /**
     * Set by the first VIDEO_PLAYBACK_ERROR so that later errors of the same load are ignored. It
     * is cleared only when a new, non-retry load succeeds.
     */
    private boolean errorReported = false;

    /**
     * Set by buildContentMetadata when a VOD duration parses to zero or fails to parse. While it
     * is true, the duration is left out of the content info. VIDEO_STARTED clears it and sends the
     * content info again.
     */
    private boolean durationUnknown;
    /**
     * Set together with durationUnknown and kept until resetState. Once it is set,
     * buildContentMetadata reads the duration from the {{VIDEO_LENGTH}} macro instead of the
     * cached value, and it stops flagging the duration again.
     */
    private boolean durationFallbackUsed;

    // cdn provider
    private String cdnProvider;

    // session id
    private int sessionId;

    //  metadata required for content
    private Map<String, Object> contentInfo;

    // metadata required for ads
    private HashMap<String, Object> adInfo;

    // Current stream type VOD/Live
    private ContentMetadata.StreamType streamType;

    // Current approximate playhead relative to the content stream.
    private float playheadTime;

    /**
     * Incremented at each CONVIVA_AD_POD_START before the pod's ad metadata is built, so the first
     * pod of a session reports 1. resetState puts it back to 0.
     */
    private int podIndex; // Ad pod index (0, 1, ...)

    /**
     * Compared with lastAdIndex on EVENT_AD_COMPLETE. Both start at -1, resetState restores both,
     * and endAd copies this value into lastAdIndex.
     */
    private int currentAdIndex = -1;

    // required to determine the end of an ad
    private int lastAdIndex = -1;

    // Set when a new video loads and reset on load failure or release
    private boolean sessionStarted;

    // Playback state
    private PlaybackState playbackState;

    /**
     * True from EVENT_SEEK_STARTED until a VIDEO_RESUMED or a playhead jump reports the end of the
     * seek.
     */
    private boolean seeking;

    // Whether an ad is currently playing.
    private boolean adActive;

    // Whether an ad pod is currently playing.
    private boolean adPodActive;

    // Used to keep track of seeks.
    private float seekStartPlayhead;

    // bundle that is received from event STREAMINFO_ADPOD_STARTED

    private Bundle adPodBundle;

    // Last reported bitrate in kbps
    private int bitrate;

    /**
     * Resets all session and ad state and reads the Conviva config once. It then starts the
     * Conviva SDK with the configured gateway and debug logging, and builds the video client and
     * an ad client bound to it. A failure during that setup is logged and rethrown to the caller.
     */
    public ConvivaManager(Context context) throws Exception {
        this.context = context;
        resetState();
        sessionStarted = false;
        resetAdState();
        streamType = ContentMetadata.StreamType.UNKNOWN;
        userData = new JSONObject();
        // Shared macro resolver. Every metadata value below passes through it before it reaches
        // Conviva.
        this.macroResolver = MacroManager.getInstance();
        // The config object is cached here, but the isLive fallbacks in buildContentMetadata and
        // buildAdMetadata read the global config again each time they run.
        this.convivaConfig = JalvilixConfig.getInstance().conviva;

        // resetState and resetAdState above already replaced contentMetadata and c3Metadata.
        // contextMetadata, however, is created only here, and later code clears it but never
        // replaces it.
        contentMetadata = new HashMap<>();
        contextMetadata = new HashMap<>();
        c3Metadata = new HashMap<>();

        // initialize
        try {
            Map<String, Object> settings = new HashMap<>();
            // Settings passed to ConvivaAnalytics.init: the gateway from config and a fixed debug
            // log level.
            settings.put(ConvivaSdkConstants.GATEWAY_URL, convivaConfig.gatewayUrl);
            settings.put(ConvivaSdkConstants.LOG_LEVEL, ConvivaSdkConstants.LogLevel.DEBUG);
            // Initialize the Conviva Analytics module
            ConvivaAnalytics.init(context, convivaConfig.customerKey, settings);
            // Build a Conviva Client
            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
            adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);
        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "Conviva Analytics Manager couldn't be initialized.");
            // Rethrown after logging, so the caller gets no manager whose analytics setup failed.
            throw e;
        }

        AnvtLog.d(LOG_TAG, "Conviva Analytics Manager is initialized with config.");
    }

    /**
     * Builds fresh content metadata, caches it in contentInfo and reports a playback request, then
     * reads back the session id that the video client opened. Every gated report below depends on
     * that id. Exceptions are logged and swallowed, so a failed request leaves sessionId at
     * whatever it held before, normally NO_SESSION_KEY after a reset.
     */
    public void requestPlayback() {
        try {
            this.contentInfo = buildContentMetadata();
            videoAnalytics.reportPlaybackRequested(contentInfo);
            sessionId = videoAnalytics.getSessionId();
            if (sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                AnvtLog.d(LOG_TAG, "Session ID created :: " + sessionId);
            } else {
                AnvtLog.d(LOG_TAG, "Session key NOT created.");
            }
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "Conviva Analytics Manager couldn't be created.");
        }
    }

    /**
     * Registers this object as the video client's callback and reports the player name and SDK
     * version as player info. It is called right after requestPlayback when a session starts, and
     * it does nothing when the video client is missing.
     */
    private void initPlayerInfo() {
        if (videoAnalytics == null) {
            AnvtLog.d(LOG_TAG, "Cannot create player state instance. Client doesn't exist.");
            return;
        }

        try {
            videoAnalytics.setCallback(this);
            // JalvilixSDK state
            Map<String, Object> appInfo = new HashMap<>();
            appInfo.put("Conviva.framework", JalvilixSDK.getPlayerName());
            appInfo.put("Conviva.frameworkVersion", JalvilixSDK.getSDKVersion());
            videoAnalytics.setPlayerInfo(appInfo);
        } catch (Exception e) {
            AnvtLog.d(LOG_TAG, "Cannot create player state instance:");
            e.printStackTrace();
        }
    }

    // on session end
    private void endSession() {
        // The key is cleared first, so every helper gated on it stops reporting at once. The ad,
        // then the ad break, then playback are closed innermost first, and only for the parts
        // whose flags say they are open.
        sessionId = ConvivaSdkConstants.NO_SESSION_KEY;
        if (adAnalytics != null && adActive) {
            adAnalytics.reportAdEnded();
        }
        if (videoAnalytics != null && adPodActive) {
            videoAnalytics.reportAdBreakEnded();
        }

        if (videoAnalytics != null) {
            videoAnalytics.reportPlaybackEnded();
        }
        // resetState also clears adActive and adPodActive, so a repeated endSession, such as one
        // from release after video end, reports only playback ended again.
        resetState();
    }

    // Report ad state changes.
    private void reportAdPlayerState(ConvivaSdkConstants.PlayerState playerState) {
        // Ad state goes to the ad client only while a content session exists. Without one the
        // change is dropped rather than queued.
        if (adAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            adAnalytics.reportAdMetric("Conviva.playback_state", playerState);
        }
    }

    // Report playback state changes.
    private void reportPlaybackPlayerState(ConvivaSdkConstants.PlayerState playerState) {
        // Content state reports share the same session gate as the ad reports.
        if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_state", playerState);
        }
    }

    // Report bitrate changes.
    private void reportPlaybackBitrate(int bitrate) {
        if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bitrate);
        }
    }

    /**
     * Sends the bitrate only when an ad client exists, a session is open and an ad is flagged
     * active. Otherwise the value is dropped.
     */
    private void reportAdBitrate(int bitrate) {
        if (adAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
            if (adActive) {
                adAnalytics.reportAdMetric("Conviva.playback_bitrate", bitrate);
            }
        }
    }

    // reset ad related state
    public void resetAdState() {
        // Clears the saved pod bundle and the ad flags, sets the cached bitrate to -1 so that
        // session start skips its initial bitrate report, and replaces the content, c3 and ad
        // metadata maps. It runs from the constructor and after a session ends on VIDEO_ENDED.
        adPodBundle = null;
        this.bitrate = -1;
        this.adActive = false;
        this.adPodActive = false;
        this.contentMetadata = new HashMap<>();
        this.c3Metadata = new HashMap<>();
        this.adInfo = new HashMap<>();
    }

    // reset values of playing state
    public void resetState() {
        // Returns every per-session field to its starting value without telling Conviva anything,
        // so anything Conviva must hear has to go through endSession first. contextMetadata,
        // c3Metadata, userData, cdnProvider, bitrate, errorReported and sessionStarted are left as
        // they are.
        podIndex = 0;
        currentAdIndex = -1;
        lastAdIndex = -1;
        sessionId = ConvivaSdkConstants.NO_SESSION_KEY;
        // A playhead of 0 means no content position has been seen yet. VIDEO_PLAYHEAD and the
        // buffering cases rely on this.
        playheadTime = 0;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;
        seeking = false;
        adActive = false;
        adPodActive = false;
        durationUnknown = false;
        durationFallbackUsed = false;
        // -1 means no post-seek position has been captured yet.
        seekStartPlayhead = -1;
        contentMetadata = new HashMap<>();
        contentInfo = new HashMap<>();
        adInfo = new HashMap<>();
    }

    // load Conviva metadata from config
    private void loadContentMetadata(Bundle data) {

        // Refills the cached maps from a load or program bundle. videoJson supplies the title,
        // duration, category and c3 fields. metaDataString can replace the title and duration for
        // live events. The sanitized playURL becomes streamUrl. Last, the config mapping and
        // context are macro-expanded on top, so mapping keys override anything set earlier.
        // c3Metadata is not cleared here, so its entries change only when videoJson is present.
        contentMetadata.clear();
        contextMetadata.clear();
        // Stays "NA" when neither videoJson nor metaDataString gives a title.
        String assetName = "NA";

        // Load content metadata
        // from videoJson
        if (data.getString("videoJson") != null) {
            try {
                // A JSONException from getString stops the rest of this block. The steps after it
                // still run with whatever had been filled.
                JSONObject videoJson = new JSONObject(data.getString("videoJson"));
                if (videoJson.has("def_title"))
                    assetName = videoJson.getString("def_title");
                if (videoJson.has("duration"))
                    contentMetadata.put("duration", videoJson.getString("duration"));
                // get category
                JSONArray categories = videoJson.optJSONArray("categories");
                    // The first entry of the categories array, or "Null" when the array is missing
                    // or empty.
                    String category = "Null";
                if (categories != null && categories.length() > 0) {
                    category = categories.optString(0, "Null");
                }
                // This Conviva.streamUrl entry is set only when videoJson is present.
                // buildContentMetadata builds its own Conviva.streamUrl from the separate
                // streamUrl key.
                if (data.containsKey("streamUrl")) {
                    contentMetadata.put("Conviva.streamUrl", data.getString("streamUrl"));
                }

                // c3.ConvivaMetadata begin ==========
                c3Metadata.put("c3.cm.contentType", (videoJson.optString("video_type").equals("2") ? "Live" : "VOD"));
                c3Metadata.put("c3.cm.channel", videoJson.optString("mcp_id", "Null"));
                c3Metadata.put("c3.cm.brand", convivaConfig.mapping.optString("contentBrand", "Null"));
                c3Metadata.put("c3.cm.categoryType", category);
                c3Metadata.put("c3.cm.name", convivaConfig.mapping.optString("assetProviderName", "Null"));
                c3Metadata.put("c3.cm.id", videoJson.optString("upload_id", "Null"));
                // Series name and show title both use the def_title from videoJson as it is at
                // this point, before any live override below.
                c3Metadata.put("c3.cm.seriesName", assetName);
                c3Metadata.put("c3.cm.seasonNumber", videoJson.optString("season", "Null"));
                c3Metadata.put("c3.cm.showTitle", assetName);
                c3Metadata.put("c3.cm.episodeNumber", videoJson.optString("episode_no", "Null"));
                c3Metadata.put("c3.cm.genre","Null");
                c3Metadata.put("c3.cm.genreList", "Null");
                c3Metadata.put("c3.cm.utmTrackingUrl", convivaConfig.mapping.optString("utmTrackingUrl", "Null"));
                // c3.ConvivaMetadata end ============
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // use the sanitized playURL as the stream URL
        String streamURL = getSanitizedUrl(data);

        // Overwriting title for Live streams
        if (data.getString("metaDataString") != null) {
            try {
                // Only the nested event object is used, and nothing happens when it is absent.
                JSONObject eventData = new JSONObject(data.getString("metaDataString")).optJSONObject("event");
                if (eventData != null) {
                    // The title is replaced before the timestamps are parsed, so it stays replaced
                    // even if parsing fails.
                    assetName = eventData.optString("def_title", "videotitle");
                    String start = eventData.optString("ts_broadcast_start");
                    String end = eventData.optString("ts_broadcast_end");
                    // A missing timestamp comes back from optString as an empty string. parseLong
                    // then throws, the catch logs it, and the duration keeps its earlier value.
                    // With start 1000 and end 4600, for example, duration becomes "3600".
                    Long startTime = Long.parseLong(start);
                    Long endTime = Long.parseLong(end);
                    if (startTime != null && endTime != null) {
                        Long result = (endTime - startTime);
                        contentMetadata.put("duration", String.valueOf(result));
                    }
                }

            } catch (JSONException | NullPointerException | NumberFormatException e) {
                AnvtLog.e(LOG_TAG, "Can't get metadata for Live");
                e.printStackTrace();
            }
        }
        // Always stored, so after any load the asset name comes from here unless the config
        // mapping below overrides the key.
        contentMetadata.put("assetName", assetName);

        // streamUrl is added only when playURL yielded a non-empty string. Otherwise
        // buildContentMetadata falls back to a time-based value.
        if (!streamURL.isEmpty())
            contentMetadata.put("streamUrl", streamURL);

        // checking to see if config mapping is there
        try {
            // add config mapping that contains assetName, streamUrl etc
            if (convivaConfig.mapping != null) {
                // Context entries are read only when a mapping also exists. buildContextMetadata
                // later looks them up by the keys of the config context.
                if (convivaConfig.context != null) {
                    contextMetadata.putAll(macroResolver.buildMacrosFromJson(convivaConfig.context));
                }
                // Applied last, so a mapping key such as assetName or streamUrl replaces the value
                // derived from the bundle.
                contentMetadata.putAll(macroResolver.buildMacrosFromJson(convivaConfig.mapping));

            }
        } catch (Exception e) {
            // Mapping errors are logged and swallowed. The values set above remain.
            AnvtLog.e(LOG_TAG, "Can't map metadata");
        }
    }

    // Sanitize URL: Remove arguments and fragments.
    private String getSanitizedUrl(Bundle data) {
        String sanitizedUrl = "";
        if (data.containsKey("playURL")) {
            sanitizedUrl = data.getString("playURL");
            try {
                URI uri = URI.create(sanitizedUrl);
                String scheme = uri.getScheme();
                String authority = uri.getHost();
                String path = uri.getPath();
                if (scheme != null && authority != null && path != null) {
                    sanitizedUrl = scheme + "://" + authority + path;
                }
            } catch (Exception e) {
                AnvtLog.e(LOG_TAG, e.getMessage());
            }
        }
        return sanitizedUrl;
    }

    // Construct the necessary content metadata information.
    public Map<String, Object> buildContentMetadata() {

        // This new local map is what Conviva receives. The cached field of the same name is always
        // reached through this. An exception partway through is logged, and the map is returned
        // with whatever it held by then. Building also updates durationUnknown and
        // durationFallbackUsed as a side effect.
        Map<String, Object> contentMetadata = new HashMap<>();

        try {

            boolean isLive;
            // A non-empty {{STREAMTYPE}} expansion decides: for example "LIVE" or "live" means
            // live, and any other text means not live. Only an empty or null result falls back to
            // the config's isLive.
            String streamType = macroResolver.replaceMacros("{{STREAMTYPE}}");
            if (streamType != null && !streamType.isEmpty()) {
                isLive = streamType.equalsIgnoreCase("live");
            } else isLive = JalvilixConfig.getInstance().conviva.isLive;

            String streamUrl = macroResolver.replaceMacros(this.contentMetadata.get("streamUrl"));
            if (streamUrl == null || streamUrl.isEmpty()) {
                // Without a stream URL, the current time in milliseconds is sent as a decimal
                // string, so the field is never empty.
                streamUrl = String.valueOf((new Timestamp(System.currentTimeMillis())).getTime());
            }
            contentMetadata.put("Conviva.streamUrl", streamUrl);

            String assetName = null;
            if (this.contentMetadata.get("assetName") != null) {
                assetName = macroResolver.replaceMacros(this.contentMetadata.get("assetName"));
            } else {
                assetName = macroResolver.replaceMacros("[[PROGRAM_NAME]]");
            }
            // If the resolver hands back the program-name placeholder unchanged, the title macro
            // is tried instead.
            if (assetName.equals("[[PROGRAM_NAME]]")) {
                assetName = macroResolver.replaceMacros("{{TITLE}}");
            }
            contentMetadata.put("Conviva.assetName", assetName);

            contentMetadata.put("Conviva.isLive", isLive);

            String viewerId = getViewerId();
            // A viewerId in the config mapping takes precedence over the device id.
            contentMetadata.put("Conviva.viewerId", this.convivaConfig.mapping.optString("viewerId", viewerId));

            String applicationName = this.contentMetadata.get("applicationName");
            if (applicationName == null || applicationName.isEmpty()) {
                applicationName = macroResolver.replaceMacros("{{PLAYER_NAME}}");
            }
            contentMetadata.put("Conviva.playerName", applicationName);

            String defaultResource = macroResolver.replaceMacros(this.contentMetadata.get("defaultResource"));
            if (defaultResource == null || defaultResource.isEmpty()) {
                // cdnProvider comes from VIDEO_PREPARED or a stream metadata change and may still
                // be null here.
                defaultResource = cdnProvider ;
            }
            contentMetadata.put( "Conviva.defaultResource", defaultResource);

            // Append contextMetadata
            Map<String, String> contextMetadata = buildContextMetadata();
            if (!contextMetadata.isEmpty()) {
                contentMetadata.putAll(contextMetadata);
            }

            String durationStr = null;
            // Worked example for VOD with a cached duration of "0". The first build parses 0, sets
            // both flags and leaves out Conviva.duration. Later builds read {{VIDEO_LENGTH}} and
            // still leave it out. Once VIDEO_STARTED clears durationUnknown, a {{VIDEO_LENGTH}} of
            // "612.7" is sent as 612.
            if (this.durationUnknown || this.durationFallbackUsed || this.contentMetadata.get("duration") == null) {
                durationStr = macroResolver.replaceMacros("{{VIDEO_LENGTH}}");
            } else {
                durationStr = macroResolver.replaceMacros(this.contentMetadata.get("duration"));
            }
            int duration = 0;

            try {
                // The cast truncates, so "95.9" becomes 95. Live content never sets the flags
                // here.
                duration = (int) Double.parseDouble(durationStr);
                if (!isLive && duration == 0 && !durationFallbackUsed) {
                    this.durationUnknown = true;
                    this.durationFallbackUsed = true;
                }
            } catch (NumberFormatException e) {
                if (!isLive && !durationFallbackUsed) {
                    this.durationUnknown = true;
                    this.durationFallbackUsed = true;
                }
            }

            // Live content always reports 24 * 60 * 60 = 86400, whatever was parsed.
            if (isLive)
                duration = 24 * 60 * 60;
            if (!this.durationUnknown) {
                contentMetadata.put("Conviva.duration",duration);
            }

            contentMetadata.put("Conviva.encodedFrameRate", 30);
            // c3 fields and the cached contextMetadata are merged last. For a key that
            // buildContextMetadata also produced, the cached value is the one sent.
            contentMetadata.putAll(this.c3Metadata);
            contentMetadata.putAll(this.contextMetadata);

        } catch (Exception e) {
            AnvtLog.d(LOG_TAG, "Error creating Conviva content metadata:" + e.getLocalizedMessage());
        }

        return contentMetadata;
    }

    /**
     * Rebuilds the content info and pushes it to an existing session. It runs on CDN changes,
     * VIDEO_PREPARED, VIDEO_STARTED after an unknown duration, and new program metadata, and it
     * returns the map it built.
     */
    public Map<String, Object> updateContentInfo() {
        contentInfo = buildContentMetadata();
        if (videoAnalytics != null) {
            videoAnalytics.setContentInfo(contentInfo);
        }
        return contentInfo;
    }

    /**
     * Produces one entry per key of the config context object. Each value is taken from
     * contextMetadata and run through the macro resolver. Every userData entry is then added the
     * same way, so user data wins on key clashes. When the config has no context, an empty map is
     * returned even if userData is set.
     */
    private HashMap<String, String> buildContextMetadata() {
        HashMap<String, String> contextMetadata = new HashMap<>();
        if (this.convivaConfig.context == null || this.contextMetadata == null)
            return contextMetadata;
        Iterator contextKeys = this.convivaConfig.context.keys();
        while (contextKeys.hasNext()) {
            String key = (String) contextKeys.next();
            // The value is null when loadContentMetadata did not fill this key.
            String value = this.contextMetadata.get(key);
            contextMetadata.put(key, this.macroResolver.replaceMacros(value));
        }

        if (userData != null) {
            Iterator userDataKeys = userData.keys();

            while (userDataKeys.hasNext()) {
                String key = (String) userDataKeys.next();
                // optString turns non-string JSON values, such as numbers or nested objects, into
                // their string form before macro expansion.
                String jsonValue = userData.optString(key);
                String value = this.macroResolver.replaceMacros(jsonValue);
                contextMetadata.put(key, value);
            }
        }

        return contextMetadata;
    }

    /**
     * Builds the base ad map that is cached in adInfo when an ad loads or a pod starts.
     * buildAdInfo later copies it and overlays per-ad values. isLive is the negation of curIsVod,
     * and when the flag is absent it defaults to the config's isLive. For example, with config
     * isLive true and no flag, the default is !true = false, so isLive is true.
     */
    private HashMap<String, Object> buildAdMetadata(Bundle bundle, String adType, ConvivaSdkConstants.AdType adTechnology) {

        HashMap<String,Object> adMeta = new HashMap<>();

        boolean isLive = !bundle.getBoolean("curIsVod", !JalvilixConfig.getInstance().conviva.isLive);
        String adPosition = getAdPosition(adType);

        //assetName is related to Title Field
        String assetName =  "NA";
        // getDouble returns 0 when duration is missing or stored as another type, such as an int.
        // The next step then turns that 0 into 1. A value of 14.8 becomes 14.
        int duration = (int)bundle.getDouble("duration", 0);
        // a zero duration is reported as one second
        if (duration == 0) {
            duration++;
        }
        String viewerId = getViewerId();
        String adStitcherType = bundle.getString("adStitcherType", "NA");

        adMeta.put("Conviva.assetName", assetName);
        adMeta.put("Conviva.duration",duration);
        // At pod start this is the value after the increment, so the first pod is sent as 1.
        adMeta.put("Conviva.podIndex",podIndex);
        adMeta.put("Conviva.podPosition", adPosition);
        adMeta.put("Conviva.isLive",isLive);
        adMeta.put("Conviva.viewerId", this.convivaConfig.mapping.optString("viewerId", viewerId));
        // player name (framework = player)
        adMeta.put("Conviva.playerName", macroResolver.replaceMacros(contentMetadata.get( "applicationName")));
        adMeta.put("Conviva.framework", JalvilixSDK.getPlayerName());
        adMeta.put("Conviva.frameworkVersion", JalvilixSDK.getSDKVersion());

        adMeta.put("c3.ad.adStitcher", adStitcherType);
        String adTechnologyStr = "NA";
        // Any AdType other than client or server side is sent as "NA".
        if (adTechnology == ConvivaSdkConstants.AdType.CLIENT_SIDE) {
            adTechnologyStr = "Client Side";
        } else if (adTechnology == ConvivaSdkConstants.AdType.SERVER_SIDE) {
            adTechnologyStr = "Server Side";
        }
        adMeta.put("c3.ad.technology", adTechnologyStr);

        return adMeta;
    }

    /**
     * The device id from user info, or "NA" when none is set. Both callers let a viewerId in the
     * config mapping override it.
     */
    private String getViewerId() {
        String deviceId = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.deviceId);
        if(deviceId == null){
            deviceId = "NA";
        }
        return  deviceId;
    }


    /**
     * Matching ignores case: "midroll" gives Mid-roll and "postroll" gives Post-roll. Null,
     * "preroll" and any other text, including the "NA" default from buildAdInfo, give Pre-roll.
     */
    private String getAdPosition(String adType) {
        String adPosition = "Pre-roll";
        if (adType != null) {
            if (adType.equalsIgnoreCase("midroll")) {
                adPosition = "Mid-roll";
            } else if (adType.equalsIgnoreCase("postroll")) {
                adPosition = "Post-roll";
            }
        }
        return adPosition;
    }

    /* Event Handler for Conviva Events */
    public void handleEvent(ConvivaEvent event, Bundle bundle) {
        // Every callback funnels into this method, and some cases call it again, such as session
        // start into pod start or session error into pod end. Each case both reports and changes
        // the shared flags, so the order of steps inside a case matters.
        switch (event) {
            case CONVIVA_SESSION_START: // initial event
                // The playback request must come first, because the buffering and bitrate reports
                // that follow need its session key.
                requestPlayback();
                initPlayerInfo();

                // On start set state to buffering
                reportPlaybackPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);

                // Report initial bitrate.
                if (bitrate > 0 ) {
                    if (!adActive) {
                        reportPlaybackBitrate(bitrate);
                    } else {
                        reportAdBitrate(bitrate);
                    }
                }

                // An ad is flagged active here only when the session is opened from a playback
                // error, because resetState clears the flag on the normal load path. The saved pod
                // bundle then reopens the ad break and increments podIndex again.
                if (adActive) {
                    handleEvent(ConvivaEvent.CONVIVA_AD_POD_START, adPodBundle);
                } else {
                    // Otherwise set the state to STOP
                    playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                }
                break;
            case CONVIVA_BITRATE_UPDATE:
                // Integer division: 2,499,999 becomes 2499 kb/s. A missing value yields 0, which
                // is cached but not reported.
                bitrate = bundle.getInt("bitrate", 0) / 1000; //(kb/s)
                if (bitrate > 0) {
                    // An ad rate needs both an ad pod in progress and curIsAd in the bundle.
                    // Otherwise the rate counts as content.
                    if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS && bundle.getBoolean("curIsAd", false)) {
                        reportAdBitrate(bitrate);
                    } else {
                        reportPlaybackBitrate(bitrate);
                    }
                }
                break;
            case CONVIVA_SESSION_END:
                endSession();
                break;
            case CONVIVA_SESSION_ERROR:
                // Used as the reason only when the bundle carries none. Both load and playback
                // failures set the event name as the reason first.
                String errorMsg = "VIDEO_ERROR";
                if(bundle.getString("reason")!= null) {
                    errorMsg = bundle.getString("reason");
                }

                // If an ad is currently playing report an error to end the ad session.
                if (adActive && adAnalytics != null) {
                    // The flag is cleared before reporting so that the content error check below
                    // runs in the same call.
                    adActive = false;
                    adAnalytics.reportAdError(errorMsg, ConvivaSdkConstants.ErrorSeverity.FATAL);
                    adAnalytics.reportAdEnded();
                }
                // If an ad break is currently playing report an error to end the ad break.
                if (adPodActive) {
                    // The pod-end case also sets the playback state to STOP.
                    handleEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                // Report an error to end the content session.
                if (videoAnalytics != null && !adActive) {
                    // endSession follows, and because adActive is already false, it does not end
                    // the ad a second time.
                    videoAnalytics.reportPlaybackError(errorMsg, ConvivaSdkConstants.ErrorSeverity.FATAL);
                    endSession();
                }
                break;
            case CONVIVA_AD_SESSION_ERROR: {
                // buildAdInfo starts from the cached adInfo, so base fields from the last ad load
                // or pod start carry over.
                HashMap<String, Object> ad = buildAdInfo(bundle);
                adAnalytics.setAdInfo(ad);
                // This is used to display a verbose error message to the client.
                adAnalytics.reportAdFailed(bundle.getString("message"));
                break;
            }
            case CONVIVA_PLAYER_PAUSED:
                // curIsAd routes the state to the ad client. A missing flag counts as content.
                if (bundle.getBoolean("curIsAd", false))
                    reportAdPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
                else reportPlaybackPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
                playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
                break;
            case CONVIVA_PLAYER_PLAYING:
                if (bundle.getBoolean("curIsAd", false))
                    reportAdPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                else reportPlaybackPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                // The cached bitrate is sent again through the content path after every PLAYING
                // report.
                playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                if (bitrate > 0) {
                    reportPlaybackBitrate(bitrate);
                }
                break;
            case CONVIVA_PLAYER_SEEK_START:
                // The seek position is truncated to an int in whatever units the bundle uses.
                int seekStartTime = (int) bundle.getDouble("seekPos", 0);
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", seekStartTime);
                }
                break;
            case CONVIVA_PLAYER_SEEK_END:
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");
                }
                break;
            case CONVIVA_AD_LOAD:
                // A still-open ad is ended before the new one is loaded.
                if (adActive) {
                    endAd();
                }
                // reset ad related state
                String adType = bundle.getString("type");
                String adStitcherType = bundle.getString("adStitcherType", "");
                ConvivaSdkConstants.AdType adTechnology = ConvivaSdkConstants.AdType.SERVER_SIDE;
                // Any stitcher other than "ima", including a missing one, is treated as server
                // side.
                if (adStitcherType.equalsIgnoreCase("ima")) adTechnology = ConvivaSdkConstants.AdType.CLIENT_SIDE;

                // Replaces the cached base ad map that buildAdInfo copies for later ad events.
                adInfo = buildAdMetadata(bundle, adType, adTechnology);

                HashMap<String, Object> ad = buildAdInfo(bundle);
                if (adAnalytics != null) {
                    adAnalytics.reportAdLoaded(ad);
                }
                break;
            // The ad break is marked active and the state set even without a session. Only the
            // Conviva report is gated.
            case CONVIVA_AD_POD_START:
                adPodActive = true;
                playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
                // Report ad pod start.
                String adPodType = bundle.getString("type");
                String podAdStitcherType = bundle.getString("adStitcherType", "");
                // IMA pods play in a separate player as client-side ads. All others play in the
                // content player as server-side ads.
                ConvivaSdkConstants.AdPlayer adPlayer = ConvivaSdkConstants.AdPlayer.CONTENT;
                ConvivaSdkConstants.AdType podAdTechnology = ConvivaSdkConstants.AdType.SERVER_SIDE;
                if (podAdStitcherType.equalsIgnoreCase("ima")) {
                    adPlayer = ConvivaSdkConstants.AdPlayer.SEPARATE;
                    podAdTechnology = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                }
                // Incremented before the metadata is built, so the new pod's index is recorded.
                podIndex++;
                adInfo = buildAdMetadata(bundle, adPodType, podAdTechnology);
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportAdBreakStarted(adPlayer, podAdTechnology);
                }
                break;
            case CONVIVA_AD_START:
                if (adActive) {
                    endAd();
                }
                // Open ad in progress
                adActive = true;

                // The moment an Ad starts, the state should be playing.
                HashMap<String, Object> adInfo = buildAdInfo(bundle);
                if (adAnalytics != null) {
                    adAnalytics.setAdInfo(adInfo);
                    adAnalytics.reportAdStarted();
                    adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
                }
                // Report bitrate
                if (bundle.containsKey("adBitrate")){
                    reportAdBitrate(bundle.getInt("adBitrate", 0));
                }
                break;
            case CONVIVA_AD_SKIPPED:
                if (adAnalytics != null)
                    adAnalytics.reportAdSkipped();
                break;
            case CONVIVA_AD_END:
                endAd();
                break;
            case CONVIVA_AD_POD_END:
                // Setting STOP lets the next changed playhead tick report PLAYING again.
                adPodActive = false;
                playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                // Report ad pod end.
                if (videoAnalytics != null && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    videoAnalytics.reportAdBreakEnded();
                }
                break;
            case CONVIVA_BUFFERING_START:
                // On start set state to buffering
                reportPlaybackPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);
                playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
                break;
        }
    }

    /**
     * Clears adActive first, so any later check sees the ad closed even when no ad client exists.
     * With a client, it records the current index as the last one and reports STOPPED before the
     * ad ends.
     */
    private void endAd() {
        adActive = false;
        if (adAnalytics != null) {
            lastAdIndex = currentAdIndex;
            // After an Ad ends, the state should report as stopped.
            adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.STOPPED);
            adAnalytics.reportAdEnded();
        }
    }


    /**
     * Uses a non-empty adTitle. Otherwise it falls back to the ad id, which may be "NA".
     */
    private String getAdTitle(Bundle bundle) {
        if ( bundle.containsKey("adTitle") &&
                bundle.getString("adTitle", "").length() > 0) {
            return bundle.getString("adTitle");
        } else {
            return getAdId(bundle);
        }
    }

    /**
     * Copies the cached base ad map and overlays per-ad fields from the bundle, so same-named keys
     * are replaced. For example, the "NA" asset name becomes the ad title, the stitcher becomes
     * "NA" and the technology is computed again.
     */
    private HashMap<String, Object> buildAdInfo(Bundle bundle) {
        HashMap<String,Object> adMeta = new HashMap<>(adInfo);

        String adId = getAdId(bundle);
        String title = getAdTitle(bundle);

        // SDK config can send us framework information
        String frameworkName = bundle.getString("frameworkName") != null ? bundle.getString("frameworkName") : "Jalvilix Android SDK";
        // Framework name and version come from the bundle when present, with fixed defaults
        // otherwise.
        String frameworkVersion = bundle.getString("frameworkVer") != null ? bundle.getString("frameworkVer") : "6.3.1";

        adMeta.put("Conviva.assetName", title);

        String streamUrl = macroResolver.replaceMacros(this.contentMetadata.get("streamUrl"));
        if (streamUrl == null || streamUrl.isEmpty()) {
            streamUrl = String.valueOf((new Timestamp(System.currentTimeMillis())).getTime());
        }

        adMeta.put("Conviva.streamUrl", streamUrl);
        adMeta.put("Conviva.framework", frameworkName);
        adMeta.put("Conviva.frameworkVersion", frameworkVersion);
        // Defaults to not live when curIsVod is missing. buildAdMetadata instead falls back to the
        // config.
        adMeta.put("Conviva.isLive", !bundle.getBoolean("curIsVod", true));
        // The raw duration object is passed as is and may be null or any type. It is neither
        // truncated nor raised from zero as in buildAdMetadata.
        adMeta.put("Conviva.duration", bundle.get("duration"));
        adMeta.put("Conviva.encodedFrameRate", 30);

        String defaultResource = cdnProvider;
        if (defaultResource == null || defaultResource.isEmpty()) {
            adMeta.put("Conviva.defaultResource", "NA");
        } else {
            adMeta.put("Conviva.defaultResource", defaultResource);
        }

        String adTechStr = "Server Side";
        if ("ima".equalsIgnoreCase(bundle.getString("adStitcherType"))) {
            adTechStr = "Client Side";
        }
        adMeta.put("c3.ad.technology", adTechStr);
        adMeta.put("c3.ad.id", adId);
        adMeta.put("c3.ad.system", bundle.getString("system", "NA"));
        adMeta.put("c3.ad.position", getAdPosition(bundle.getString("type", "NA")));
        adMeta.put("c3.ad.isSlate", "false");
        adMeta.put("c3.ad.mediaFileApiFramework", "NA"); // Indicate that we are unable to track ad metrics on this ad for C3
        adMeta.put("c3.ad.adStitcher", "NA");
        adMeta.put("c3.ad.firstAdSystem", bundle.getString("firstAdSystem", "NA"));
        adMeta.put("c3.ad.firstAdId", bundle.getString("firstAdId", "NA"));
        adMeta.put("c3.ad.firstCreativeId", bundle.getString("firstCreativeId", "NA"));
        adMeta.put("c3.ad.creativeId", bundle.getString("creativeId", "NA"));
        // The raw seq object, or null when the bundle has none.
        adMeta.put("c3.ad.sequence", bundle.get("seq"));
        return adMeta;
    }

    /**
     * Three spellings are checked in a fixed order: adid, adId, adID. The first key present wins
     * even if its value is null or not a string, in which case getString returns null.
     */
    private String getAdId(Bundle bundle) {
        String id = "NA";
        if (bundle.containsKey("adid")) {
            id = bundle.getString("adid");
        } else if (bundle.containsKey("adId")) {
            id = bundle.getString("adId");
        } else if (bundle.containsKey("adID")) {
            id = bundle.getString("adID");
        }

        return id;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle bundle) {
        // Handles load, ad and program data events. It always returns false.
        switch (event) {
            case VIDEO_LOAD_SUCCESS:
                boolean isRetrying = bundle.getBoolean("isRetrying", false);
                boolean isGoingToLive = bundle.getBoolean("isGoingToLive", false);
                // VIDEO_ENDED does not fire before program transitions to Live content.
                // Keep the existing session in that case.
                if (isGoingToLive && sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                    return false;
                }

                // end the current session if one exists and start a new one
                if (!isRetrying) {
                    // The previous session is closed through the normal end path before the state
                    // is reset.
                    if(sessionId != ConvivaSdkConstants.NO_SESSION_KEY) {
                        handleEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                    }
                    resetState();
                    errorReported = false;
                    sessionStarted = true; // start session
                    // Metadata must be loaded before session start, because requestPlayback builds
                    // the content info from it.
                    loadContentMetadata(bundle);
                    handleEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                } else {
                    // report buffering while retrying
                    handleEvent(ConvivaEvent.CONVIVA_BUFFERING_START, bundle);
                }
                break;
            case VIDEO_LOAD_FAILURE:
                sessionStarted = false;
                // Writes into the caller's bundle so that the error case reports the event name as
                // its reason.
                bundle.putString("reason", event.toString());
                handleEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, bundle);
                break;
            case AD_LOADED:
                handleEvent(ConvivaEvent.CONVIVA_AD_LOAD, bundle);
                break;
            case AD_FAILURE:
                // video ad error
                handleEvent(ConvivaEvent.CONVIVA_AD_SESSION_ERROR, bundle);
                break;
            case NEW_PROGRAM_WILL_START:
                // Closes an open ad and ad break before the next program begins.
                endAdsIfActive(bundle);
                break;
            case NEW_PROGRAM_METADATA:
                // Metadata text containing "exception" counts as a failed load and is ignored
                // until real metadata arrives.
                if (bundle.containsKey("metaDataString")
                        && bundle.getString("metaDataString").contains("exception")) {
                    //metaData failed to load, using old assetName till the new metaData is loaded
                    AnvtLog.d(LOG_TAG, bundle.getString("metaDataString", ""));
                    break;
                }
                //Save streamURL so that the previous playURL is kept
                String oldStreamURL = contentMetadata.get("streamUrl");
                loadContentMetadata(bundle);

                // Check if we have stored st_url
                if (oldStreamURL != null &&
                        !oldStreamURL.isEmpty()) {
                    contentMetadata.put("streamUrl", oldStreamURL);
                }
                // Pushes the refreshed metadata to the existing session.
                updateContentInfo();
                break;

        }
        return false;
    }

    /**
     * Ends the ad before the ad break, matching the innermost-first order in endSession.
     */
    private void endAdsIfActive(Bundle bundle) {
        if (adActive) {
            handleEvent(ConvivaEvent.CONVIVA_AD_END, bundle);
        }

        if (adPodActive) {
            handleEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
        }
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle data) {
        // After handling the event, the result of the base listener's onEvent is returned.
        switch (event) {
            case EVENT_USER_DATA:
                //custom conviva data
                String userDataStr = data.getString("userData");
                if (userDataStr != null) {
                    try {
                        // Only the nested conviva object is kept. If it is absent, optJSONObject
                        // leaves userData null, which buildContextMetadata skips. Malformed JSON
                        // keeps the previous userData.
                        userData = new JSONObject(userDataStr);
                        userData = userData.optJSONObject("conviva");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case EVENT_SEEK_STARTED:
                seeking = true;
                handleEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, data);
                break;
            case EVENT_AD_COMPLETE:
                //we're on the last CURRENT ad
                if (lastAdIndex == currentAdIndex && adActive) {
                    handleEvent(ConvivaEvent.CONVIVA_AD_END, data);
                }
                break;
            case EVENT_AD_POD_END:
                if (adPodActive)
                    handleEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
                break;
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (data != null) {
                    // Overwritten even with null, but only a non-null provider triggers a content
                    // info refresh.
                    cdnProvider = data.getString("jalvilixCDNProvider");
                    if (cdnProvider != null) {
                        //update contentInfo on CDNChange
                        updateContentInfo();
                    }
                }
                break;
        }
        return super.onEvent(event, data);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        // Handles video and stream events. It always returns false.
        switch (event) {
            case IMA_AD_SKIPPED:
                handleEvent(ConvivaEvent.CONVIVA_AD_SKIPPED, bundle);
                break;
            case VIDEO_BITRATE_CHANGED:
                handleEvent(ConvivaEvent.CONVIVA_BITRATE_UPDATE, bundle);
                break;
            case VIDEO_PLAYBACK_ERROR:
                // Only the first playback error per load is reported, because a non-retry load
                // success clears the flag.
                if(!errorReported) {
                    errorReported = true;
                    // A session is opened first so that the error has a session to attach to.
                    if(sessionId == ConvivaSdkConstants.NO_SESSION_KEY) {
                        handleEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                    }
                    bundle.putString("reason", event.toString());
                    handleEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, bundle);
                }
                break;
            case STREAMINFO_AD_STARTED:
                handleEvent(ConvivaEvent.CONVIVA_AD_START, bundle);
                break;
            case STREAMINFO_ADPOD_STARTED:
                // keep bundle for next ad_pod event
                adPodBundle = bundle;
                // end the previous pod before starting a new one
                if (adPodActive) handleEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                handleEvent(ConvivaEvent.CONVIVA_AD_POD_START, bundle);
                break;
            case STREAMINFO_CONTENT_STARTED:
                endAdsIfActive(bundle);
                break;
            case VIDEO_PREPARED:
                // A missing provider sets cdnProvider to null, and the content info is still sent
                // again.
                cdnProvider = bundle.getString("jalvilixCDNProvider");
                // set the contentInfo
                updateContentInfo();
                break;
            case VIDEO_STARTED:
                endAdsIfActive(bundle);
                // With the flag cleared, the rebuild includes the duration, now read from
                // {{VIDEO_LENGTH}} because the fallback flag stays set.
                if (durationUnknown) {
                    durationUnknown = false;
                    updateContentInfo();
                }
                handleEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                break;
            case VIDEO_PAUSED:
                handleEvent(ConvivaEvent.CONVIVA_PLAYER_PAUSED, bundle);
                break;
            case VIDEO_RESUMED:
                // A resume that follows a seek reports the end of the seek before PLAYING.
                if(seeking) {
                    seeking = false;
                    handleEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                }
                handleEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                break;
            case VIDEO_BUFFERING_STARTED:
                // Buffering during an ad goes only to the ad client. The content state and open
                // ads are left untouched.
                if (adActive) {
                    if (adAnalytics != null) {
                        adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.BUFFERING);
                    }
                    break;
                }
                // End ads if were playing an ad break
                endAdsIfActive(bundle);
                // If in PLAYING state at a time other than initial player load, report buffer to client
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadTime > 0) {
                    handleEvent(ConvivaEvent.CONVIVA_BUFFERING_START, bundle);
                }
                break;
            case VIDEO_BUFFERING_COMPLETED:
                if (adActive) {
                    if (adAnalytics != null) {
                        adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
                    }
                    break;
                }
                // If we are not buffering because of seeking; and the state is already set to Playing
                // while stalling due to loading initial video, we must communicate to client we are playing
                // and no longer buffering
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadTime > 0) {
                    handleEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }
                break;
            case VIDEO_PLAYHEAD:
                // ts is divided by 1000 in integer arithmetic before the float conversion, so
                // 12,345 becomes 12.0 and positions move in whole steps.
                float playheadCurrentTime = bundle.getLong("ts", 0) / 1000;
                //Report playback position
                boolean changed = Math.abs(playheadTime - playheadCurrentTime) > 0.5f;

                //on seek (end)
                if(seeking) {
                    // Worked example: after a seek, a tick at 30 stores 30 as the seek position,
                    // and playing ticks at 31 and then 32 follow. The 32 tick finds the stored
                    // playhead 31 more than 0.1 away from 30 and ends the seek.
                    if(seekStartPlayhead == -1) {
                        seekStartPlayhead = playheadCurrentTime;
                        playheadTime = seekStartPlayhead;
                    } else if (Math.abs(playheadTime  - seekStartPlayhead) > 0.1f) {
                        seeking = false;
                        seekStartPlayhead = -1;
                        handleEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                    }
                }

                // The first content playhead after a reset closes any open pre-roll ads and marks
                // playback as started.
                if (playheadTime == 0 && playheadCurrentTime > 0 && !bundle.getBoolean("curIsAd", false)) {
                    // if we haven't receive any playhead events before, just end roll ads
                    endAdsIfActive(bundle);
                    // Once load is complete, make a call to notify playing state
                    // to client
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    handleEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }

                // Only PLAYING ticks advance the stored playhead. In other states, a changed tick
                // in STOP or BUFFERING switches to PLAYING. For example, after a pod ends, a move
                // from 10 to 11 reports PLAYING.
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING) {
                    playheadTime = playheadCurrentTime;
                } else {
                    // Report new playhead time even if not playing, in case of ad
                    if (changed && (playbackState == PlaybackState.PLAYBACK_STATE_STOP || playbackState == PlaybackState.PLAYBACK_STATE_BUFFERING)) {
                        playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                        handleEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                        playheadTime = playheadCurrentTime;
                    }
                }
                break;
            case VIDEO_PLAYLIST_COMPLETED:
                // Only a playlist flagged as an ad closes open ads here. The flag is cleared in
                // the bundle before the ad-end handlers run.
                if (bundle.getBoolean("curIsAd", false)) {
                    bundle.putBoolean("curIsAd", false);
                    endAdsIfActive(bundle);
                }
                break;
            case VIDEO_ENDED:
                //isGoingToLive logic: VIDEO_ENDED does not fire before program transitions to Live content.
                //sessionStarted check to avoid using VIDEO_ENDED for recovering from error because we're already
                // going to call sessionEnd
                if ((!bundle.containsKey("isGoingToLive") || !bundle.getBoolean("isGoingToLive", false)) && sessionStarted) {
                    handleEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                    resetAdState();
                }
                break;

        }

        return false;
    }

    @Override
    public void release() {
        // Cleared first, so that onPause and onStart stop reporting. The ad client is released
        // before the video client it was built from, and the callback is detached before the
        // global release.
        sessionStarted = false;
        endSession();
        if (adAnalytics != null) {
            adAnalytics.release();
            adAnalytics = null;
        }
        if (videoAnalytics != null) {
            videoAnalytics.setCallback(null);
            videoAnalytics.release();
            videoAnalytics = null;
        }
        ConvivaAnalytics.release();
    }

    @Override
    public void onPause() {
        // App backgrounding is reported only while a load-started session is open.
        if (!sessionStarted) return;
        ConvivaAnalytics.reportAppBackgrounded();
    }

    @Override
    public void onStart() {
        if (!sessionStarted) return;
        // Foregrounding follows the same rule as backgrounding.
        ConvivaAnalytics.reportAppForegrounded();
    }

    public void update() {
        // Sends a buffer length of -1, the playhead truncated to a long and a fixed frame rate of
        // 30. It is skipped while an ad pod is in progress, and unlike the other reporters it does
        // not check the session key.
        if (videoAnalytics != null && this.playbackState != PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_buffer_length", -1);
            videoAnalytics.reportPlaybackMetric("Conviva.playback_head_time", (long) this.playheadTime);
            videoAnalytics.reportPlaybackMetric("Conviva.playback_frame_rate", 30);
        }
    }

    public void update(String viewCode) {
    }

}
