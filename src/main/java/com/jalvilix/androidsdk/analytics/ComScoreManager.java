/*
 * Translates Jalvilix SDK player, video and data events into comScore streaming calls. Data events
 * fill one shared string map with metadata: from the config mapping, from the video JSON for
 * on-demand videos, or from live program metadata, then overlaid with the user's comScore keys.
 * Playback changes all go through handlePlaybackEvent, which opens the playback session and then
 * starts an ad, starts content or ends the current measurement. Flags for content, ads, on-demand
 * mode and awaited metadata are shared across callbacks, and the video JSON from
 * VIDEO_LOAD_SUCCESS sets the on-demand mode that later events read. Content metadata built at
 * content start is reused as the related content of later ads.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple bridge between Jalvilix SDK and Comscore Mobile Analytics platform.
 */
public class ComScoreManager extends JalvilixEventListener {
    private final static String LOG_TAG = "ComScoreManager";
    private final static String DEFAULT_APP_NAME = "JalvilixAndroidApp";

    // Streaming event is one of the possibilities below.
    private static enum PlaybackEvent {
        /**
         * The three ad starts differ only in the media type handed to sendAdStart, and both stops
         * end the measurement the same way, through fireVideoStop.
         */
        PREROLL_START, MIDROLL_START, POSTROLL_START, AD_STOP, CONTENT_START, CONTENT_STOP
    }

    /**
     * Keys that sendContentMetadata maps to dedicated builder fields; every other map key, such as
     * ns_st_pu and c8 from the VOD and live builders or any user key, is sent as a custom label
     * instead.
     */
    private static final ImmutableSet<String> RESERVED_METADATA_KEYS = ImmutableSet.<String>builder().add(
            "ns_st_ci", "ns_st_cl", "c3", "c4", "c6", "ns_st_st", "ns_st_pr", "ns_st_ep").build();

    private StreamingAnalytics streamingAnalytics;
    /**
     * True from a content start until a pause, end or playback error; a repeated VIDEO_STARTED is
     * ignored while it is set, and a stream-change fallback ends content first when it is set.
     */
    private boolean contentPlaying;
    /**
     * Set by the first handlePlaybackEvent and never cleared, so one playback session is created
     * per manager.
     */
    private boolean sessionCreated;
    /**
     * False only when the loaded video's video_type is "2"; before any video JSON arrives it is
     * false, so events are handled in live mode.
     */
    private boolean isOnDemand;
    private boolean isFullEpisode;
    private boolean adPlaying;

    /**
     * Last built content metadata, attached to each ad as its related content; it stays null until
     * the first content start.
     */
    private ContentMetadata contentMetadata = null;

    // ComScore metadata.
    private HashMap<String, String> metadataMap;
    private final MacroManager paramMapper;
    /**
     * The comscore object from the latest user-data event; it replaces any earlier one and becomes
     * null when that key is absent.
     */
    private JSONObject userDataComscore;
    /**
     * Time of the last stream change in milliseconds, or 0 when no change is waiting to be checked
     * by a playhead event.
     */
    private long lastStreamChangeTime;
    /**
     * True while a live stream waits for program metadata; handleMetadataString clears it, and the
     * playhead check falls back to channel-only metadata while it stays set.
     */
    private boolean awaitingMetadata = false;

    /**
     * Constructor for ComScoreManager.
     * Needs an application context as input.
     * @param context Application context.
     */
    public ComScoreManager(Context context) {
        paramMapper = MacroManager.getInstance();

        // Application name from the config, with a default when it is missing or a placeholder
        String appName = JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.appname.toString());
        if (appName == null || appName.isEmpty() || appName.equalsIgnoreCase("[appname]")) {
            appName = DEFAULT_APP_NAME;
        }

        // The c2 config value becomes the publisher ID; the client and app settings are registered
        // before Analytics.start is called with the context.
        PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                .publisherId(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c2.toString()))
                .build();

        Analytics.getConfiguration().addClient(publisherConfiguration);
        Analytics.getConfiguration().setApplicationName(appName);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);

        Analytics.start(context);

        streamingAnalytics = new StreamingAnalytics();

        // Implementation and project IDs are applied only when configured; otherwise they are left
        // unset on the streaming object.
        if (JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.implementation_id.toString()) != null) {
            streamingAnalytics.setImplementationId(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.implementation_id.toString()));
        }
        if (JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.project_id.toString()) != null) {
            streamingAnalytics.setProjectId(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.project_id.toString()));
        }

        metadataMap = new HashMap<>();
        contentPlaying = false;

        AnvtLog.d(LOG_TAG, "ComScore Analytics Manager is initialized.");
    }

    /**
     * Creates the playback session on the first call, then dispatches: mid-rolls use 212 on demand
     * and 221 live, content start sends metadata and play, and both stops call notifyEnd.
     */
    private void handlePlaybackEvent(PlaybackEvent playbackEvent) {
        AnvtLog.d(LOG_TAG, "ComScore streaming tag event: " + playbackEvent.toString() + " fired.");

        if (!sessionCreated) {
            streamingAnalytics.createPlaybackSession();
            sessionCreated = true;
        }

        if (playbackEvent == PlaybackEvent.PREROLL_START) {
            sendAdStart(211); //prerolls always 211
        } else if (playbackEvent == PlaybackEvent.MIDROLL_START) {
            if (isOnDemand)
                sendAdStart(212);
            else
                sendAdStart(221);
        } else if (playbackEvent == PlaybackEvent.POSTROLL_START) {
            sendAdStart(213);
        } else if (playbackEvent == PlaybackEvent.AD_STOP) {
            fireVideoStop();
        } else if (playbackEvent == PlaybackEvent.CONTENT_START) {
            sendContentMetadata();
        } else if (playbackEvent == PlaybackEvent.CONTENT_STOP) {
            fireVideoStop();
        }
    }

    /**
     * Expands the configured mapping through the macro manager and adds the results over existing
     * entries; both callers clear the map just before.
     */
    private void applyMapping() {
        metadataMap.putAll(paramMapper.buildMacrosFromJson(JalvilixConfig.getInstance().comscore.mapping));
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent e, String message, Bundle b) {
        if (e == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                // Only the videoJson string of the bundle is parsed; malformed JSON is printed and
                // leaves all state unchanged.
                if (b.getString("videoJson") != null) {
                    handleVideoJson(new JSONObject(b.getString("videoJson")));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (e == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            handleMetadataString(b.getString("metaDataString"));
        }

        // Every data event returns false, whether handled or not.
        return false;
    }

    @Override
    public boolean onEvent(PlayerEvent playerEvent, Bundle b) {
        // Broadcast ads are ignored on demand; on live, playing content is ended and a mid-roll
        // with media type 221 started, and adPlaying is set even when no content was playing, so
        // the next content start ends the ad.
        if (playerEvent == PlayerEvent.EVENT_NEW_BROADCAST_AD) {
            if (isOnDemand)
                return false;

            if (contentPlaying) {
                handlePlaybackEvent(PlaybackEvent.CONTENT_STOP);
                handlePlaybackEvent(PlaybackEvent.MIDROLL_START);
            }
            adPlaying = true;

        } else if (playerEvent == PlayerEvent.EVENT_USER_DATA) {
            // The user data must be JSON; only its comscore object is kept for copyUserData.
            String userData = b.getString("userData");
            if (userData != null) {
                try {
                    userDataComscore = new JSONObject(userData).optJSONObject("comscore");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (playerEvent == PlayerEvent.EVENT_STREAM_CHANGED) {
            // Stamps the change so a later playhead event can tell whether program metadata
            // arrived within the lookup timeout.
            lastStreamChangeTime = System.currentTimeMillis();
        }

        // Every player event, handled or not, is also passed to the parent implementation.
        return super.onEvent(playerEvent, b);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent e, Bundle b) {
        if (e == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // A repeated start while content plays goes straight to the parent; for live streams a
            // first start marks metadata as awaited and falls through to the parent call at the
            // end.
            if (contentPlaying)
                return super.onVideoEvent(e, b);

            if (!isOnDemand) {
                awaitingMetadata = true;
            }
        }
        // After an ad, the ad is ended; live then restarts content, while on demand the clip
        // length is refreshed from the mapping and content starts whether or not an ad was
        // playing, so an on-demand ad end yields exactly one content start.
        if (e == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            if (adPlaying) {
                adPlaying = false;
                handlePlaybackEvent(PlaybackEvent.AD_STOP);
                if(!isOnDemand)
                    handlePlaybackEvent(PlaybackEvent.CONTENT_START);
            }
            if (isOnDemand) {
                if (JalvilixConfig.getInstance().comscore.mapping != null)
                    metadataMap.put("ns_st_cl", paramMapper.replaceMacros(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
                handlePlaybackEvent(PlaybackEvent.CONTENT_START);
            }
        } else if (e == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // Ending the video closes whichever measurement is active, checking the ad flag first.
            contentPlaying = false;
            if (adPlaying)
                handlePlaybackEvent(PlaybackEvent.AD_STOP);
            else
                handlePlaybackEvent(PlaybackEvent.CONTENT_STOP);
        } else if(e == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // An error stops measurement only if content was marked playing, and ends an ad only
            // when both flags are set.
            if(adPlaying && contentPlaying) {
                handlePlaybackEvent(PlaybackEvent.AD_STOP);
            }else if(contentPlaying) {
                handlePlaybackEvent(PlaybackEvent.CONTENT_STOP);
            }
            contentPlaying = false;
        } else if (e == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            // Pause and resume end and restart content measurement only outside ads, while
            // contentPlaying is updated either way.
            if (!adPlaying)
                handlePlaybackEvent(PlaybackEvent.CONTENT_STOP);
            contentPlaying = false;
        } else if (e == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            if (!adPlaying)
                handlePlaybackEvent(PlaybackEvent.CONTENT_START);
            contentPlaying = true;
        } else if (e == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            // On demand, ns_st_cl is refreshed from the mapping so content metadata sent after the
            // ad uses the refreshed value.
            if (isOnDemand && JalvilixConfig.getInstance().comscore.mapping != null) {
                metadataMap.put("ns_st_cl", paramMapper.replaceMacros(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
            }

            // A running ad is ended first so back-to-back ads are measured separately; without a
            // type no ad start is sent, but adPlaying is still set.
            if (adPlaying) {
                handlePlaybackEvent(PlaybackEvent.AD_STOP);
            }

            String adType = b.getString("type");
            if (adType != null) handlePlaybackEvent(parseAdType(adType));

            adPlaying = true;
        } else if(e == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            // Runs once per stream change, on the first playhead more than metadataLookupTimeout
            // ms after it; e.g. with a 5000 ms timeout, a playhead 6000 ms after the change passes
            // and one at 3000 ms does not.
            if(lastStreamChangeTime != 0 && (System.currentTimeMillis() - lastStreamChangeTime) > JalvilixConfig.getInstance().video.metadataLookupTimeout) {
                // No program metadata came in time, so content restarts with only the channel ID
                // and the user's keys.
                if(awaitingMetadata) {
                    if(contentPlaying) {
                        handlePlaybackEvent(PlaybackEvent.CONTENT_STOP);
                    }
                    metadataMap.clear();
                    metadataMap.put("ns_st_ci", paramMapper.replaceMacros("{{CHANNEL_ID}}"));
                    copyUserData();
                    handlePlaybackEvent(PlaybackEvent.CONTENT_START);
                }
                // Resetting the timestamp to 0 stops repeat checks until the next stream change.
                awaitingMetadata = true;
                lastStreamChangeTime = 0;
            }
        }

        return super.onVideoEvent(e, b); //let the default implementation handle this event
    }

    /**
     * Moves the app to the background, ends an ad in progress, then pauses streaming.
     */
    @Override
    public void onPause() {
        Analytics.notifyExitForeground();
        if (adPlaying)
            handlePlaybackEvent(PlaybackEvent.AD_STOP);
        streamingAnalytics.notifyPause();
    }

    /**
     * Returns the app to the foreground and resumes streaming without sending new metadata.
     */
    @Override
    public void onStart() {
        Analytics.notifyEnterForeground();
        streamingAnalytics.notifyPlay();
    }

    /**
     * Starts a new video by clearing metadata and flags. video_type "2" gives isOnDemand false;
     * "1" gives isOnDemand and isFullEpisode true; any other value, a missing one included, gives
     * on-demand without full episode. Live videos keep an empty map until program metadata
     * arrives.
     */
    private void handleVideoJson(JSONObject json) {
        metadataMap.clear();
        contentPlaying = false;
        adPlaying = false;

        String video_type = json.optString("video_type");
        isOnDemand = !video_type.equalsIgnoreCase("2");
        isFullEpisode = video_type.equalsIgnoreCase("1");

        if (isOnDemand) {
            // VOD
            if (JalvilixConfig.getInstance().comscore.mapping != null) {
                applyMapping();
            } else {
                applyVodMetadata(json);
            }
            copyUserData();
        }
    }

    /**
     * Copies every key of the user's comscore object as a string from optString, replacing mapped
     * or derived values that share the key.
     */
    private void copyUserData() {
        if (userDataComscore != null) {
            Iterator it = userDataComscore.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                metadataMap.put(key, userDataComscore.optString(key));
            }
        }
    }

    /**
     * Rebuilds metadata for new live program data, then starts a mid-roll if an ad is showing or
     * content otherwise; both paths mark content as playing and end the metadata wait.
     */
    private void handleMetadataString(String metadataDict) {
        metadataMap.clear();
        if (JalvilixConfig.getInstance().comscore.mapping != null) {
            applyMapping();
        } else {
            // Live
            applyLiveMetadata(metadataDict);
        }

        // User data is applied after the mapping or live values so its keys take precedence.
        copyUserData();

        if (adPlaying) {
            handlePlaybackEvent(PlaybackEvent.MIDROLL_START);
        } else {
            handlePlaybackEvent(PlaybackEvent.CONTENT_START);
        }
        contentPlaying = true;
        awaitingMetadata = false;
    }

    private void fireVideoStop() {
        AnvtLog.d(LOG_TAG, "Firing video stop event");
        streamingAnalytics.notifyEnd();
    }

    private void sendContentMetadata() {
        // Absent keys are sent as the literal "*null"; the publisher and station values come from
        // the brandname config parameter and the map.
        ContentMetadata.Builder builder = new ContentMetadata.Builder()
                .uniqueId(metadataMap.containsKey("ns_st_ci") ? metadataMap.get("ns_st_ci") : "*null")
                .publisherName(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()))
                .stationTitle(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()))
                .dictionaryClassificationC3(metadataMap.containsKey("c3") ? metadataMap.get("c3") : "*null")
                .dictionaryClassificationC4(metadataMap.containsKey("c4") ? metadataMap.get("c4") : "*null")
                .dictionaryClassificationC6(metadataMap.containsKey("c6") ? metadataMap.get("c6") : "*null")
                .stationTitle(metadataMap.containsKey("ns_st_st") ? metadataMap.get("ns_st_st") : "*null");

        if (isOnDemand) {
            builder = builder
                    .programTitle(metadataMap.containsKey("ns_st_pr") ? metadataMap.get("ns_st_pr") : "*null")
                    .episodeTitle(metadataMap.containsKey("ns_st_ep") ? metadataMap.get("ns_st_ep") : "*null")
                    .classifyAsCompleteEpisode(isFullEpisode);

            if (metadataMap.containsKey("ns_st_cl")) {
                try {
                    // The length is parsed as a double and truncated, so "90000" gives 90000 and
                    // "1500.9" gives 1500; a non-numeric value is logged and the length left
                    // unset.
                    builder = builder.length(Double.valueOf(Double.parseDouble(metadataMap.get("ns_st_cl"))).longValue());
                } catch (NumberFormatException e) {
                    AnvtLog.e(LOG_TAG, String.format("Error parsing `ns_st_cl` metadata. Value: \"%s\". Error: %s", metadataMap.get("ns_st_cl"), e.getLocalizedMessage()));
                }
            }
        }
        
        // Media type follows the mode: 111 for on-demand full episodes, 112 for other on-demand,
        // 113 for live.
        if (isOnDemand && isFullEpisode) {
            builder.mediaType(111);
        } else if (isOnDemand) {
            builder.mediaType(112);
        } else {
            builder.mediaType(113);
        }

        // Sets.difference returns a view, so the non-reserved keys are copied into a plain map;
        // VOD metadata, for example, yields labels ns_st_pu and c8 plus any user keys.
        Set<String> customKeys = Sets.difference(metadataMap.keySet(), RESERVED_METADATA_KEYS);
        HashMap<String, String> customMetadata = new HashMap<String, String>();
        for (String key : customKeys) {
            customMetadata.put(key, metadataMap.get(key));
        }
        if (customMetadata.size() > 0) {
            builder.customLabels(customMetadata);
        }
        // Kept so later ad starts can reference this content; contentPlaying is set on every
        // content start.
        contentMetadata = builder.build();
        streamingAnalytics.setMetadata(contentMetadata);
        streamingAnalytics.notifyPlay();
        contentPlaying = true;
    }

    private void sendAdStart(int mediaType) {
        AnvtLog.d(LOG_TAG, "Firing ad start event: " + metadataMap);

        // The ad metadata links to the last content metadata, which is still null if no content
        // has started.
        AdvertisementMetadata metadata = new AdvertisementMetadata.Builder()
                .mediaType(mediaType)
                .relatedContentMetadata(contentMetadata)
                .build();
        streamingAnalytics.setMetadata(metadata);
        streamingAnalytics.notifyPlay();

        adPlaying = true;
    }

    private void applyLiveMetadata(String metaDataString) {
        String uploadId = "*null";

        try {
            // Reads event.upload_id; malformed or null input, or a missing event or id, is logged
            // and leaves "*null" as the content ID.
            JSONObject metaData = new JSONObject(metaDataString).optJSONObject("event");
            if (metaData != null) {
                uploadId = metaData.optString("upload_id", uploadId);
            }
        } catch (JSONException | NullPointerException e) {
            AnvtLog.e(LOG_TAG, "Can't get metadata for Live");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", uploadId);            // uploadId
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));    // ns_st_pu: publisher
        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));    // ns_st_st: "brand name"

        metadataMap.put("c3", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
        metadataMap.put("c4", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
    }

    private void applyVodMetadata(JSONObject metaData) {
        // VOD states. Clip length is stored in milliseconds.
        String programName = "";
        String uploadId = "";

        try {
            // Missing program_name or upload_id stays an empty string; duration is scaled by 1000,
            // so 90 becomes "90000" and a missing duration "-1000".
            if (metaData.has("program_name"))
                programName = metaData.getString("program_name");
            if (metaData.has("upload_id"))
                uploadId = metaData.getString("upload_id");
        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Can't get metadata for VOD");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", uploadId);            // uploadId: "upload id"
        metadataMap.put("ns_st_cl", metaData.optInt("duration", -1) * 1000 + "");    // ns_st_cl: "total length in ms."

        metadataMap.put("c3", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
        metadataMap.put("c4", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
        metadataMap.put("c6", programName);		        // c6: program name
        metadataMap.put("c8", metaData.optString("def_title", "*null"));    // c8: title

        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));    // ns_st_st: "station title"
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));    // ns_st_pu: publisher
        metadataMap.put("ns_st_pr", programName);         // ns_st_pr: "program name"
        metadataMap.put("ns_st_ep", metaData.optString("def_title", "*null")); // ns_st_ep: "episode name" (same as def_title)
    }

    /**
     * Matches case-insensitively; any unrecognized type falls back to a mid-roll.
     */
    private PlaybackEvent parseAdType(String adType) {
        if (adType != null) {
            if (adType.equalsIgnoreCase("midroll")) {				// Mid-roll
                return PlaybackEvent.MIDROLL_START;
            } else if (adType.equalsIgnoreCase("postroll")) {		// Post-roll
                return PlaybackEvent.POSTROLL_START;
            } else if (adType.equalsIgnoreCase("preroll")) { 		// Pre-roll
                return PlaybackEvent.PREROLL_START;
            }
        }
        return PlaybackEvent.MIDROLL_START;
    }
}
