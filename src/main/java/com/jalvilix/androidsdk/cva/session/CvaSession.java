/*
 * Tracks one video playback session and reports its events as string-keyed field maps to an
 * analytics dispatcher. The constructor stores the tracker and session ids and builds the base
 * fields in a DataPackager. Unless network debug mode is on, it then fetches the tracker's config
 * over HTTP, which may override the ping host and tracker id or switch the session off. Each
 * public send method asks the packager to combine its accumulated fields into one map, then hands
 * that map and an event name to the EventDispatcher. Timing state (start mark, last playing time,
 * bitrate, hot spots) is held here between calls, and reset rebuilds the packager while keeping
 * the same tracker and session ids.
 */
package com.jalvilix.androidsdk.cva.session;

import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.ConfigClient;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.HotSpotTracker;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.IdGenerator;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class wrapping API
 */
public class CvaSession {
    private static final String TAG = "CVASession";
    /**
     * Assigned only after a non-empty tracker id is given, and set back to null by the config kill
     * switch, always together with eventBuilder.
     */
    private EventDispatcher eventTracker;
    /**
     * Every send method checks this field for null before doing anything, so a session with an
     * empty tracker id or a disabled config quietly does nothing.
     */
    private DataPackager eventBuilder;
    /**
     * Holds whatever the most recent dispatchEvent call returned; reset sets it to an empty
     * string.
     */
    private String lastResponse;
    private String sessionId;
    private String trackerId;
    /**
     * Wall-clock milliseconds from markStartTime, or -1 when no start is pending.
     */
    private long startTime;
    /**
     * Last bitrate reported through setBitrate; null until the first non-empty value arrives.
     */
    private String bitrate;
    private HotSpotTracker hotSpotTracker;
    /**
     * Seconds since the epoch of the last playing event actually sent, or -1 before the first one.
     */
    private long lastPlayingTime;
    /**
     * Base url of the config server, with one trailing slash removed before use.
     */
    private String configUrl;

    /**
     * Public constructor
     * @param tracker_id tracker ID
     * @param configServerUrl config server url
     * @param sessionKey session key
     */
    public CvaSession(String tracker_id, String configServerUrl, String sessionKey) {

        // check tracker id
        if (tracker_id == null || tracker_id.length() == 0) {
            // Returning here leaves eventTracker, eventBuilder and hotSpotTracker null, so later
            // calls that check eventBuilder return without sending.
            Logger.error(TAG, "trackerId is empty.");
            return;
        }

        // set at creation
        trackerId = tracker_id;

        // use the given config server url or the default one
        if (configServerUrl != null && configServerUrl.length() != 0) {
            configUrl = configServerUrl;
        }
        else {
            configUrl = "https://config.analytics.example";
        }

        // if the session key is not overridden, autogenerate one
        if (sessionKey != null && sessionKey.length() != 0) {
            sessionId = sessionKey;
        }
        else {
            // Used when no session key is supplied, so each new session gets a generated id.
            sessionId = IdGenerator.generate();
        }

        // define an eventBuilder
        eventBuilder = new DataPackager();

        // create the base data fields with which each event will have
        eventBuilder.buildBaseFields(trackerId, sessionId);

        // set up the dispatcher
        eventTracker = new EventDispatcher();

        // set analytics flags
        eventTracker.setPaused(AnalyticsConfig.getInstance().networkDebugMode);

        // Initialize the hot spot tracker
        hotSpotTracker = new HotSpotTracker();

        // provide start time not set signal
        startTime = -1;
        bitrate = null;

        // provide playing date not set signal
        lastPlayingTime = -1;

        // If use debug mode, then ignore fetching config
        if (AnalyticsConfig.getInstance().networkDebugMode) {
            // In debug mode the config server is never contacted, so networkHost, trackerId and
            // the enabled state stay as they were; the dispatcher was already paused with the same
            // flag.
            Logger.debug(TAG, "networkIsOnDebugMode = YES");
            return;
        }
        else {
            Logger.debug(TAG, "networkIsOnDebugMode = NO");
        }

        // strip a trailing slash from the config url
        if (configUrl.length() > 0 && configUrl.substring(configUrl.length() - 1).equals("/")) {
            configUrl = configUrl.substring(0, configUrl.length() - 1);
        }


        // fetch analytics config
        String strUrl = configUrl + "/v1/trackers/" + trackerId;
        String strAnalyticsConfig = ConfigClient.fetch(strUrl);
        String configPingUrl = null;
        String configTrackerId = null;
        // A Boolean object rather than a primitive, so null can mean the flag was never received.
        Boolean configIsEnabled = null;

        if (strAnalyticsConfig != null && strAnalyticsConfig.length() > 0) {
            Logger.info(TAG, "Config response: " + strAnalyticsConfig);

            try {
                // create JSON object from config message
                JSONObject jsonObject = new JSONObject(strAnalyticsConfig);
                if (jsonObject != null) {
                    // configuration
                    configPingUrl = jsonObject.optString("pingUrl");
                    configTrackerId = jsonObject.optString("trackerId");
                    // getBoolean throws when the key is missing or not a boolean; the two strings
                    // above are assigned already, so they still take effect after that exception
                    // is caught.
                    configIsEnabled = jsonObject.getBoolean("isEnabled");
                }
            } catch (JSONException e) {
                // There were parsing errors
                e.printStackTrace();
            }
        }

        else {
            Logger.warn(TAG, "No config response.");
        }

        // if received ping url, use that instead
        if (configPingUrl != null && configPingUrl.length() > 0) {
            AnalyticsConfig.getInstance().networkHost = "https:" + configPingUrl;
            Logger.verbose(TAG, "networkHost (https:" + configPingUrl + ") is set from config server.");
        }
        else {
            Logger.warn(TAG, "Can not get pingUrl from config server.");
        }

        // if received a Tracker Id, use that instead
        if (configTrackerId != null && configTrackerId.length() > 0) {
            // Base fields were already built with the tracker id passed in; the config id replaces
            // it for getTrackerId, customer payloads and any later reset.
            trackerId = configTrackerId;
            Logger.verbose(TAG, "configTrackerId (" + configTrackerId + ") is set from config server.");
        }
        else {
            Logger.warn(TAG, "Can not get trackerId from config server.");
        }

        // if config isEnabled flag received, inspect the flag for kill switch if enabled
        if (configIsEnabled != null) {
            Logger.verbose(TAG, "configIsEnabled (" + configIsEnabled + ") is set from config server.");

            if (!configIsEnabled) {
                Logger.verbose(TAG, "Cloud Video Analytics SDK is disabled from config server.");
                // The kill switch clears the dispatcher and the builder, so the
                // eventBuilder null checks in the send methods cover this state.
                eventTracker = null;
                // hotSpotTracker stays non-null here, but reset also returns early once
                // eventTracker is null, so the session stays disabled.
                eventBuilder = null;
            }
        }
        else {
            Logger.warn(TAG, "Can not get isEnabled from config server.");
        }
    }

    public String getTrackerId() {
        return trackerId;
    }

    public void sendPlayerLoaded() {
        if (eventBuilder == null) {
            return;
        }
        // player_loaded passes true for all five combineFields flags, the same set used for the
        // exit event in onAppTerminated.
        HashMap<String, String> fields = eventBuilder.combineFields(null, true, true, true, true, true);
        lastResponse = eventTracker.dispatchEvent("player_loaded", fields);
    }

    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void sendVideoStart() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> fields = new HashMap<>();
        // set time if available
        if (startTime != -1) {
            // Reports elapsed milliseconds since markStartTime, for example mark 1000 and now 3500
            // gives "2500"; clearing the mark below means a repeated video_start carries no start
            // time.
            fields.put("q:start_time", String.valueOf(System.currentTimeMillis() - startTime));
            // reset
            startTime = -1;
        }

        ArrayList<HashMap<String, String>> fields_arr = new ArrayList<>();
        fields_arr.add(fields);

        // The extra fields go in as a one-element list; the flag pattern true, true, false, false,
        // false is shared with the content and interaction events.
        HashMap<String, String> merged_fields = eventBuilder.combineFields(fields_arr, true, true, false, false, false);

        lastResponse = eventTracker.dispatchEvent("video_start", merged_fields);
    }

    public void sendContentMetadata(HashMap<String, String> fields) {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> dyn_meta_info = new HashMap<>();
        dyn_meta_info.put("content_type", "main");
        // content_type "main" is merged first, then the caller's fields, then the caller's
        // customer fields, before the customer payload is built from the builder.
        eventBuilder.mergeContentFields(dyn_meta_info);
        eventBuilder.mergeContentFields(fields);
        eventBuilder.mergeCustomerContentFields(fields);

        JSONObject cust_fields = eventBuilder.buildCustomerContentPayload();

        // The id is read from the map passed in, not from the builder; when it is absent the
        // fields stay merged but no customer payload is sent.
        String videoId = fields.get("media_id");
        if (videoId == null) {
            Logger.info(TAG, "No video id. Escape sending customer content metadata.");
            return;
        }

        String videoTitle = null;
        try {
            // getString throws when the payload has no title; the exception is caught and
            // videoTitle stays null, which skips the send below.
            videoTitle = cust_fields.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (videoTitle == null) {
            Logger.info(TAG, "No video title. Escape sending customer content metadata.");
            return;
        }

        eventTracker.dispatchCustomerPayload("put_content_start_metadata", cust_fields, trackerId, videoId);
    }

    public void sendContentStart(HashMap<String, String> fields) {
        // Metadata is merged into the builder and its customer payload sent before the
        // content_start fields are combined.
        sendContentMetadata(fields);

        // Checked again because sendContentMetadata returns silently when the builder is null.
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("content_start", merged_fields);
    }

    public void sendContentEnd() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("content_end", merged_fields);
    }

    public void sendVideoStartFail() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("video_start_fail", merged_fields);
    }

    public void sendPlayFail() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("play_fail", merged_fields);
    }

    public void sendRebuffer() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("rebuffer", merged_fields);
    }

    public void onEmpty() {
        // Has no effect and returns immediately.
        return;
    }

    public void sendVideoComplete() {
        // The final playing event is sent with throttled false, so the interval throttle never
        // suppresses it.
        sendPlaying(false, true);

        // The final playing event has already gone out above, so it comes before video_complete.
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("video_complete", merged_fields);
    }

    public void addCustomData(HashMap<String, String> map) {
        if (eventBuilder == null) {
            return;
        }
        // The map is stored as ad fields in the builder and shows up in later combined events
        // rather than being sent now.
        eventBuilder.mergeAdFields(map);
    }

    public void sendAdStart(HashMap<String, String> fields) {
        addCustomData(fields);

        HashMap<String, String> dyn_meta_info = new HashMap<String, String>();
        dyn_meta_info.put("content_type", "ad");
        // This map holds only content_type, so sendContentMetadata merges content_type "ad" and
        // then returns early for lack of media_id, with no customer payload sent.
        sendContentMetadata(dyn_meta_info);

        if (eventBuilder == null) {
            return;
        }
        // Ad events pass true as the third combineFields flag, unlike the content events.
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_start", merged_fields);
    }

    public void sendAdFirstQuarter() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_first_quarter", merged_fields);
    }

    public void sendAdSecondQuarter() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_second_quarter", merged_fields);
    }

    public void sendAdThirdQuarter() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_third_quarter", merged_fields);
    }

    public void sendAdSkip() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_skip", merged_fields);
    }

    public void sendAdComplete() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, false, false);
        lastResponse = eventTracker.dispatchEvent("ad_complete", merged_fields);

        HashMap<String, String> dyn_meta_info = new HashMap<>();
        dyn_meta_info.put("content_type", "main");
        // After ad_complete has been dispatched, content_type is switched back to "main" for the
        // events that follow.
        eventBuilder.mergeContentFields(dyn_meta_info);
    }

    public void sendPauseInteraction() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("interaction_video_pause", merged_fields);
    }

    public void sendStopInteraction() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("interaction_video_stop", merged_fields);
    }

    public void sendPlayInteraction() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("interaction_video_play", merged_fields);
    }

    public void sendSeekInteraction() {
        if (eventBuilder == null) {
            return;
        }
        HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, false, false, false);
        lastResponse = eventTracker.dispatchEvent("interaction_video_seek", merged_fields);
    }

    public void sendProgramMetadata(HashMap<String, String> dyn_meta_info) {
        if (eventBuilder == null) {
            return;
        }
        eventBuilder.mergeLinearFields(dyn_meta_info);
        eventBuilder.mergeCustomerLinearFields(dyn_meta_info);

        JSONObject cust_fields = eventBuilder.buildCustomerLinearPayload();

        // Linear metadata uses the event_id key of the passed map as its video id; without it the
        // fields stay merged but nothing is sent.
        String videoId = dyn_meta_info.get("event_id");
        if (videoId == null) {
            Logger.info(TAG, "No video id. Escape sending customer linear metadata.");
            return;
        }

        String videoTitle = null;
        try {
            // As with content metadata, a missing title throws, is caught, and leaves videoTitle
            // null so the send is skipped.
            videoTitle = cust_fields.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (videoTitle == null) {
            Logger.info(TAG, "No video title. Escape sending customer linear metadata.");
            return;
        }

        eventTracker.dispatchCustomerPayload("put_program_changed_metadata", cust_fields, trackerId, videoId);
    }

    public void sendProgramChanged(HashMap<String, String> dyn_meta_info) {
        // Program metadata is merged and possibly sent before program_changed is combined; the
        // builder check follows because that call returns silently.
        sendProgramMetadata(dyn_meta_info);

        if (eventBuilder == null) {
            return;
        }

        HashMap<String, String> merged_std_fields = eventBuilder.combineFields(null, true, true, false, true, true);
        lastResponse = eventTracker.dispatchEvent("program_changed", merged_std_fields);
    }

    public void onEmptyMap(HashMap<String, String> map) {
        // Has no effect and returns immediately.
        return;
    }

    // Main playing update
    public void updatePlayTime(long playTimeInMS, long maxTimeMS) {
        if (eventBuilder == null) {
            return;
        }
        // Hot spots are updated before the throttle check, so the position is recorded even when
        // no playing event goes out.
        hotSpotTracker.update(playTimeInMS, maxTimeMS);
        // Calls are throttled; hot spots are included only when a positive maximum time is known,
        // otherwise hot_spots is an empty string.
        sendPlaying(true, maxTimeMS > 0);
    }

    private void sendPlaying(Boolean throttled, Boolean forceHotspots) {
        if (eventBuilder == null) {
            return;
        }
        // based on last time stamp
        long nowTimestamp = System.currentTimeMillis() / 1000;
        long diffToLastPlayingSec = nowTimestamp - lastPlayingTime;

        // special case for the first playing event
        if (lastPlayingTime < 0) {
            // The first playing event reports zero seconds instead of a difference from the -1
            // marker.
            diffToLastPlayingSec = 0;
        }

        // skip if too frequent or mark as sending the first one if first time
        if (lastPlayingTime < 0 ||
                (diffToLastPlayingSec >= AnalyticsConfig.getInstance().playingEventDispatchInterval) || !throttled) {
        }
        else {
            // A throttled call is dropped when too soon after the last one: with an interval of
            // 10, last 100 and now 105 gives 5 and returns here, while now 112 sends with sec
            // "12".
            return;
        }

        hotSpotTracker.refresh();

        // create playing event
        HashMap<String, String> dyn_meta_info = new HashMap<>();
        dyn_meta_info.put("sec", String.valueOf(diffToLastPlayingSec));
        dyn_meta_info.put("hot_spots", forceHotspots  ? hotSpotTracker.getHotSpots() : "");
        // bitrate may still be null if setBitrate was never called with a value.
        dyn_meta_info.put("bitrate", bitrate);
        Logger.verbose(TAG, hotSpotTracker.getHotSpots());
        Logger.verbose(TAG, hotSpotTracker.getSummary());

        HashMap<String, String> playing_fields = eventBuilder.mergePlayingEventFields(dyn_meta_info);

        ArrayList<HashMap<String, String>> fields_arr = new ArrayList<>();
        fields_arr.add(playing_fields);

        HashMap<String, String> merged_std_fields = eventBuilder.combineFields(fields_arr, true, true, false, true, false);
        lastResponse = eventTracker.dispatchEvent("playing", merged_std_fields);

        // Updated only when an event is actually sent, so dropped calls do not push back the next
        // allowed time.
        lastPlayingTime = nowTimestamp;
    }

    public void setBitrate(String new_bitrate) {
        if (eventBuilder == null || new_bitrate == null || new_bitrate.length() == 0) {
            return;
        }

        // The first non-empty bitrate is only stored; each later value, even one equal to the
        // current value, sends bitrate_changed with the old value under q:p_bitrate and the new
        // under q:bitrate.
        if (bitrate != null && bitrate.length() > 0) {
            HashMap<String, String> dyn_meta_info = new HashMap<>();
            dyn_meta_info.put("q:p_bitrate", bitrate);
            dyn_meta_info.put("q:bitrate", new_bitrate);
            Logger.info(TAG, "Bitrate Changed: " + bitrate + " => " + new_bitrate);

            ArrayList<HashMap<String, String>> fields_arr = new ArrayList<>();
            fields_arr.add(dyn_meta_info);
            HashMap<String, String> merged_std_fields = eventBuilder.combineFields(fields_arr, true, true, false, false, false);
            lastResponse = eventTracker.dispatchEvent("bitrate_changed", merged_std_fields);
        }

        // Stored after the event so the next change reports this value as the previous one.
        bitrate = new_bitrate;
    }

    public void setCustomParam(String key, String value) {
        if (eventBuilder == null) {
            return;
        }
        // The key and value are passed straight to the builder's location fields and sent with
        // later combined events.
        eventBuilder.buildLocationFields(key, value);
    }

    public void onAppTerminated() {
        // Report an exit before video start if the start time was marked.
        if (startTime != -1 && eventBuilder != null) {
            // startTime is still set only when markStartTime was called and no video_start has
            // cleared it since.
            HashMap<String, String> merged_fields = eventBuilder.combineFields(null, true, true, true, true, true);
            lastResponse = eventTracker.dispatchEvent("exits_before_video_start", merged_fields);
        }

        Logger.info(TAG, "Application terminated.");
    }

    public void reset() {
        // A session without a dispatcher (empty tracker id or kill switch) keeps its null builder.
        if (eventTracker == null) {
            return;
        }
        // The tracker id used here may be the one from the config server, and sessionId is not
        // regenerated, so events after reset keep the same session.
        eventBuilder = null;

        // create new data builder
        eventBuilder = new DataPackager();

        // create the base data fields with which each event will have
        eventBuilder.buildBaseFields(trackerId, sessionId);

        // reset state variables
        lastResponse = "";
        startTime = -1;
        bitrate = null;
        // A new HotSpotTracker and a -1 lastPlayingTime make the next playing event behave like
        // the first one again.
        hotSpotTracker = new HotSpotTracker();
        lastPlayingTime = -1;
    }
}
