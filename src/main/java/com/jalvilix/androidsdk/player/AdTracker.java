/*
 * Turns stream-source changes and incoming VAST ad descriptors into the SDK's ad and content
 * events. handleVastAd first goes through loadVast and fetchVast, which download a VAST JSON array
 * once per meta URL, cache it in vastInfoByUrl and publish its videoView and breakStart beacons.
 * It then picks the ad for the descriptor's sequence and publishes a pod start at the start of a
 * break and an ad start. vastJson holds the last descriptor and AdState classifies it; when the
 * source turns to master or slate, reset publishes that break's breakEnd beacons and clears it.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTracker {

    /**
     * Last source reported to onSourceChanged; starting at "master" means a first report of master
     * publishes nothing.
     */
    public String streamSource = "master";
    public String adBreakId = "";
    public String contentId = "";

    private static final String TAG = AdTracker.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;
    /**
     * Counts in-stream ad pods started by publishInStreamAdStart; starting at -1 gives the first
     * pod index 0.
     */
    public int adPodIndex = -1;
    /**
     * Descriptor of the current VAST ad. The initial "prestart" flag makes AdState report
     * PreStart, so the first VAST ad publishes a pod start and an early reset sends no breakEnd
     * beacons.
     */
    public JSONObject vastJson = new JSONObject();
    public String adId = "";
    /**
     * Parsed VAST arrays keyed by meta URL, filled by fetchVast and read by handleVastAd and
     * reset; entries are never removed here, so each URL is downloaded successfully at most once.
     */
    public HashMap<String, JSONArray> vastInfoByUrl = new HashMap<>();

    public AdTracker() {
        try {
            vastJson.put("prestart", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the source differs from the previous one, ignoring case; the new source is
     * stored either way. Master and slate each publish their start event and run reset to close
     * any VAST break; an ad source starts a placeholder in-stream ad unless manifestInfo carries
     * "jalvilixStreamCue", in which case nothing is published here.
     */
    public void onSourceChanged(String source, JSONObject manifestInfo) {

        if (!streamSource.equalsIgnoreCase(source)) {
            if (source.equalsIgnoreCase("master")) {
                AnvtLog.d(TAG, "Content started.");
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED,
                        new Bundle());
                reset();
            } else if (source.equalsIgnoreCase("slate")) {
                AnvtLog.d(TAG, "Slate started.");
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED,
                        new Bundle());
                reset();
            } else if (source.equalsIgnoreCase("ad") && !manifestInfo.has("jalvilixStreamCue")) {
                publishInStreamAdStart();
            }
        }
        streamSource = source;
    }

    /**
     * Publishes a pod start and an ad start for an ad without VAST data, so both carry
     * placeholders: duration -1, one ad, id and title "NA", bitrate 0. The pod index grows by one
     * per call, so the second in-stream ad gets adPodIndex 1.
     */
    private void publishInStreamAdStart() {
        adPodIndex++;
        Bundle adPodBundle = new Bundle();
        adPodBundle.putString("type", "midroll");
        adPodBundle.putDouble("duration", -1);
        adPodBundle.putInt("numOfAds", 1);
        adPodBundle.putInt("adPodIndex", adPodIndex);
        adPodBundle.putBoolean("clientside", false);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);

        Bundle adBundle = new Bundle();
        adBundle.putDouble("duration", -1);
        adBundle.putInt("podDuration", adPodIndex);
        adBundle.putInt("numAds", 1);
        adBundle.putString("companions", "");
        adBundle.putBoolean("clientside", false);
        adBundle.putString("type", "midroll");
        adBundle.putString("adid", "NA");
        adBundle.putString("adTitle", "NA");
        adBundle.putInt("adBitrate", 0);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, adBundle);

        AnvtLog.d(TAG, "Instream ad started. ");
        AnvtLog.d(TAG, "Ad pod bundle" + adPodBundle);
        AnvtLog.d(TAG, "Ad bundle" + adBundle);
    };

    /**
     * The descriptor's "sequence" is 1-based into the cached VAST array: sequence 2 selects
     * element 1.
     */
    public void handleVastAd(final JSONObject vastJson) {
        // Loading comes first so the lookup below finds the array already cached.
        loadVast(vastJson.optString("vast_meta_url"), true);

        final int sequence = vastJson.optInt("sequence");
        // A missing or zero sequence reads as 0, so only the fetch and its beacons happen and no
        // events are published.
        if (sequence == 0) {
            return;
        }

        // If the URL is not cached or the sequence runs past the array, thisAd stays empty and the
        // events below carry empty strings for its fields.
        JSONObject thisAd = new JSONObject();
        try {
            thisAd = vastInfoByUrl.get(vastJson.getString("vast_meta_url")).getJSONObject(sequence - 1);
        } catch (JSONException | NullPointerException err) {
            err.printStackTrace();

            AnvtLog.d(TAG, "Unable to obtain vast info for ad, sequence " + vastJson.optInt("sequence"));
        }

        try {
            // Copying the duration into the ad makes the "vast" string published below include it.
            thisAd.put("duration", vastJson.getInt("duration"));
        } catch (JSONException | NullPointerException err) {
            err.printStackTrace();

            AnvtLog.d(TAG, "Unable to obtain duration info for ad, sequence " + vastJson.optInt("sequence"));
        }

        Bundle vastInfoBundle = new Bundle();
        // This internal event carries an MD5 hash of the ad id, while the ad-start event below
        // carries the raw id.
        vastInfoBundle.putString("adid", UtilityFunctions.md5hash(thisAd.optString("ad_id")));
        vastInfoBundle.putString("adTitle", thisAd.optString("ad_title"));
        vastInfoBundle.putString("adDescription", thisAd.optString("ad_description"));
        vastInfoBundle.putString("vast", thisAd.toString());
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD, vastInfoBundle);

        // Reads the previous descriptor (the field, not the parameter) before it is replaced
        // below, so a pod start goes out only when the last descriptor was not a VAST ad, that is
        // for the first ad of a break; moving the assignment above this check would suppress every
        // pod start.
        if (AdState.fromVastJson(this.vastJson) != AdState.VastAd) {
            Bundle adPodBundle = new Bundle();
            adPodBundle.putString("type", vastJson.optString("type", "midroll"));
            adPodBundle.putDouble("duration", vastJson.optDouble("pod_duration"));
            adPodBundle.putInt("numOfAds", vastJson.optInt("realNumAds", vastJson.optInt("ad_count")));
            if (vastJson.has("adPodIndex")) {
                adPodBundle.putInt("adPodIndex", vastJson.optInt("adPodIndex"));
            }
            if (vastJson.has("contentTS")) {
                adPodBundle.putDouble("contentTS", vastJson.optDouble("contentTS"));
            }
            adPodBundle.putBoolean("clientside", false);

            ArrayList<Integer> durationsArr = new ArrayList<>();
            // realDurations, when present, replaces durations; a missing or non-array value leaves
            // the durations key out.
            JSONArray durations = vastJson.optJSONArray("durations");
            if (vastJson.has("realDurations")) {
                durations = vastJson.optJSONArray("realDurations");
            }

            if (durations != null) {
                for (int i = 0; i < durations.length(); i++) {
                    durationsArr.add(durations.optInt(i));
                }

                adPodBundle.putIntegerArrayList("durations", durationsArr);
            }

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);
        }

        this.vastJson = vastJson;

        Bundle adBundle = new Bundle();
        try {
            // Only the first click-through URL is kept; the other tracker lists are copied whole
            // and left out when absent or empty. A parse failure drops these keys but the ad-start
            // event is still published.
            VastAd vastAd = new VastAd(thisAd);
            JSONArray jsVerifications = vastAd.getAdVerifications();
            HashMap<String, ArrayList<String>> trackers = vastAd.getTrackers();

            ArrayList<String> allClickThroughUrls = trackers.get("clickthrough");
            if (allClickThroughUrls != null && allClickThroughUrls.size() > 0) {
                String clickThroughUrl = allClickThroughUrls.get(0);
                adBundle.putString("clickThroughURL", clickThroughUrl);
            }

            ArrayList<String> allClickTrackingUrls = trackers.get("clicktracking");
            if (allClickTrackingUrls != null && allClickTrackingUrls.size() > 0) {
                adBundle.putStringArrayList("clickTrackingURL", allClickTrackingUrls);
            }

            ArrayList<String> allExpandUrls = trackers.get("expand");
            if (allExpandUrls != null && allExpandUrls.size() > 0) {
                adBundle.putStringArrayList("expand", allExpandUrls);
            }

            ArrayList<String> allCollapseUrls = trackers.get("collapse");
            if (allCollapseUrls != null && allCollapseUrls.size() > 0) {
                adBundle.putStringArrayList("collapse", allCollapseUrls);
            }

            adBundle.putString("verifications", jsVerifications != null ? jsVerifications.toString() : "[]");
        } catch (JSONException err){
            err.printStackTrace();
        }

        // realAdIndex is 0-based and gets 1 added, while sequence is already 1-based: realAdIndex
        // 0 gives seq 1, and without it sequence 3 gives seq 3.
        adBundle.putInt("seq", vastJson.optInt("realAdIndex", vastJson.optInt("sequence"))
                + (vastJson.has("realAdIndex") ? 1 : 0));
        // Duration is read as an int, so 12.7 is published as 12.0.
        adBundle.putDouble("duration", vastJson.optInt("duration"));
        adBundle.putInt("podDur", vastJson.optInt("pod_duration"));
        adBundle.putInt("numAds", vastJson.optInt("realNumAds", vastJson.optInt("ad_count")));
        adBundle.putString("companions", thisAd.optString("companions"));
        adBundle.putBoolean("clientside", false);
        adBundle.putString("type", vastJson.optString("type", "midroll"));
        adBundle.putString("adid", thisAd.optString("ad_id"));
        adBundle.putString("adTitle", thisAd.optString("ad_title"));
        adBundle.putString("adDescription", thisAd.optString("ad_description"));
        try {
            // Icon and bitrate fields come from a second parse of the same ad; on failure the
            // error is logged and the event goes out without them.
            VastAd vastAd = new VastAd(thisAd);
            adBundle.putString("iconImageURL", vastAd.getIconImageUrl());
            adBundle.putString("iconClickThroughURL", vastAd.getIconClickThroughUrl());

            List<String> iconClickTrackingUrls = vastAd.getIconClickTrackingUrls();
            adBundle.putStringArrayList("iconClickTrackingURLs",
                    (ArrayList<String>) iconClickTrackingUrls);

            List<String> iconViewTrackingUrls = vastAd.getIconViewTrackingUrls();
            adBundle.putStringArrayList("iconViewTrackingURLs",
                    (ArrayList<String>) iconViewTrackingUrls);

            adBundle.putInt("adBitrate", vastAd.getBitrate());
            adBundle.putString("icons", vastAd.getIconsJsonArrayString());
        } catch (JSONException err) {
            AnvtLog.e(TAG, String.format("Error parsing VAST JSON: %s", err.getLocalizedMessage()));
        }
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, adBundle);
    }

    /**
     * The callback runs only when fetchVast has just downloaded and cached the URL, so tracking
     * beacons go out once per URL rather than for every ad of the break.
     */
    public void loadVast(final String url, final boolean sendBreakStart) {
        if (url == null) {
            return;
        }

        fetchVast(url, new Callback() {
            @Override
            public Object call(Object payload) {
                try {
                    // JSON errors from the beacon scan, including an empty VAST array, are logged
                    // here instead of thrown.
                    JSONArray vastInfo = vastInfoByUrl.get(url);
                    sendTrackingPings(vastInfo, sendBreakStart);
                } catch (JSONException e) {
                    AnvtLog.w(TAG, "Failed to parse Vast JSON");
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    /**
     * The completion is called inside this method after the response returns. An empty or already
     * cached URL skips both request and completion; a null response or a body that is not a JSON
     * array caches nothing, so a later call for that URL tries again.
     */
    private void fetchVast(final String url, final Callback completion) {
        JSONArray vastInfo;

        if (!url.equalsIgnoreCase("") && !vastInfoByUrl.containsKey(url)) {
            String response = JalvilixAsyncUtil.asyncWget(url, TIMEOUT_MS);
            if (response != null) {
                try {
                    vastInfo = new JSONArray(response);
                    vastInfoByUrl.put(url, vastInfo);
                    completion.call(new Object());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AnvtLog.d(TAG, "Using old vast info");
        }
    }

    /**
     * Only the last element of the VAST array is read for beacons. videoView beacons become
     * EVENT_SMART_XML events; breakStart beacons become EVENT_PING_REQUEST events, which
     * HttpPinger turns into GET requests, and are sent only when sendBreakStart is set.
     */
    private void sendTrackingPings(JSONArray vastInfo, boolean sendBreakStart) throws JSONException {
        if (vastInfo == null) {
            AnvtLog.d(TAG, "Could not retrieve VAST information.");
        } else {
            JSONArray trackingArray = vastInfo
                    .getJSONObject(vastInfo.length() - 1)
                    .optJSONArray("tracking");

            if (trackingArray != null) {
                for (int i = 0; i < trackingArray.length(); i++) {
                    JSONObject trackingBeacon = trackingArray.getJSONObject(i);

                    // Beacons with no type or an empty type are skipped, which also covers entries
                    // blanked below.
                    if (!trackingBeacon.has("type") || trackingBeacon.optString("type").isEmpty()) {
                        continue;
                    }

                    String type = trackingBeacon.optString("type");

                    if (type.equalsIgnoreCase("videoView")) {
                        Bundle vastInfoBundle = new Bundle();
                        vastInfoBundle.putString("type", trackingBeacon.getString("type"));
                        vastInfoBundle.putString("url", trackingBeacon.getString("url"));
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_SMART_XML, vastInfoBundle);
                    } else if (type.equalsIgnoreCase("breakStart") && sendBreakStart) {
                        Bundle breakStartPing = new Bundle();
                        breakStartPing.putString("url", trackingBeacon.getString("url"));
                        breakStartPing.putString("reason", "AdBreak-slot impression");
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_PING_REQUEST, breakStartPing);
                        // Blanks the sent breakStart beacon inside the cached array so any later
                        // pass over the same array skips it.
                        trackingArray.put(i, new JSONObject());
                    }
                }
            }
        }
    }

    /**
     * Only a VAST-ad descriptor has a break to close. Replacing vastJson with an empty object
     * makes AdState report Content, so the next VAST ad starts a new pod.
     */
    private void reset() {
        if (AdState.fromVastJson(vastJson) == AdState.VastAd) {
            try {
                JSONArray prevVastInfo = vastInfoByUrl.get(vastJson.getString("vast_meta_url"));
                sendBreakEndPings(prevVastInfo);
            } catch (JSONException | NullPointerException err) {
                err.printStackTrace();

                AnvtLog.d(TAG, "Unable to obtain vast info for ad break");
            }
        }
        vastJson = new JSONObject();
    }

    /**
     * Reads only the last array element, like sendTrackingPings, but breakEnd beacons go out as
     * EVENT_AD_POD_END events and are not blanked.
     */
    private void sendBreakEndPings(JSONArray vastInfo) {
        if (vastInfo == null) {
            AnvtLog.d(TAG, "Could not retrieve VAST information.");
        } else {
            try {
                JSONArray trackingArray = vastInfo
                        .getJSONObject(vastInfo.length() - 1)
                        .optJSONArray("tracking");

                if (trackingArray != null) {
                    for (int i = 0; i < trackingArray.length(); i++) {
                        JSONObject beacon = trackingArray.getJSONObject(i);
                        String type = beacon.optString("type", null);
                        if (type != null && type.equalsIgnoreCase("breakEnd")) {
                            Bundle breakEndBundle = new Bundle();
                            breakEndBundle.putString("url", beacon.getString("url"));
                            breakEndBundle.putString("reason", "AdBreak-end impression");
                            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_POD_END, breakEndBundle);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Failed to parse Vast JSON");
            }
        }
    }

    private enum AdState {
        PreStart,
        Content,
        VastAd,
        InStreamAd;

        /**
         * prestart wins over everything. A preroll, midroll or postroll type gives VastAd when a
         * sequence is present and InStreamAd otherwise; any other or missing type gives Content.
         * For example {type: midroll, sequence: 1} is VastAd and {} is Content.
         */
        private static AdState fromVastJson(JSONObject vastJson) {
            if (vastJson.optBoolean("prestart", false)) {
                return PreStart;
            }

            String type = vastJson.optString("type", "content");
            AnvtLog.d(TAG,"State check: type:" + type + " vastJSON: " + vastJson);
            if (type.equalsIgnoreCase("midroll") || type.equalsIgnoreCase("postroll") || type.equalsIgnoreCase("preroll")) {
                if (vastJson.has("sequence")) {
                    return VastAd;
                } else {
                    return InStreamAd;
                }
            }

            return Content;
        }
    }
}
