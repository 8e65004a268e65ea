/*
 * Builds one ad from a JSON object and then serves the parsed values through getters. The
 * constructor does all the work in a fixed order: it reads "ad_id" and "duration" first, then the
 * optional skip settings, then the required "tracking" array, companions, verifications, the icon,
 * the tracker maps and finally the media selection. Companion and verification entries keep their
 * JSON as given and are rebuilt into arrays on each getter call. Only isSkippable and
 * skipOffsetSec are public fields.
 */
package com.jalvilix.androidsdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAd {
    private static final String TAG = "VastAd";
    String adId;
    String adTitle;
    String adDescription;
    String adParameters;
    String playUrl;
    String format;
    int bitrate;
    int height;
    int width;
    int duration;
    /**
     * Tracking URLs keyed by lowercased event type; each list keeps the order of the input array.
     */
    HashMap<String, ArrayList<String>> trackers;
    /**
     * Same URLs keyed by the event type exactly as given, so "Start" and "start" land in separate
     * lists here.
     */
    HashMap<String, ArrayList<String>> rawTrackers;
    List<String> iconClickTrackingUrls = new ArrayList<>();
    List<String> iconViewTrackingUrls = new ArrayList<>();
    LinkedList<CompanionAd> companionAds;
    LinkedList<VastAdVerification> adVerifications;
    String iconImageUrl = "";
    String iconClickThroughUrl = "";
    /**
     * Whole icons array as received, even though the icon fields below are filled only when it
     * holds exactly one entry.
     */
    JSONArray icons;
    boolean vpaidAd = false;

    public boolean isSkippable = false;
    /**
     * Stays -1 unless the skip block yields a positive offset.
     */
    public int skipOffsetSec = -1;
    private class CompanionAd {
        private JSONObject companionJson;
        public CompanionAd(JSONObject companionJSON) throws JSONException {
            this.companionJson = companionJSON;
        }

        protected JSONObject getCompanionJson() {
            return companionJson;
        }
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }
    public String getIconsJsonArrayString() {
        if (icons == null) {
            return new JSONArray().toString();
        } else {
            return icons.toString();
        }
    }
    public String getIconClickThroughUrl() {
        return iconClickThroughUrl;
    }
    public List<String> getIconClickTrackingUrls() {
        // Returns a copy, so callers can change the list without touching this ad.
        return new ArrayList<>(iconClickTrackingUrls);
    }
    /**
     * Integer division of the stored media bitrate, e.g. 2500 gives 2 and anything under 1000
     * gives 0.
     */
    public int getBitrate() {
        return bitrate / 1000;
    }
    public List<String> getIconViewTrackingUrls() {
        return new ArrayList<>(iconViewTrackingUrls);
    }

    /**
     * Builds a new array on each call from the stored companion JSON, skipping null entries, in
     * the order of the input "companions" array.
     */
    public JSONArray getCompanionAds() {
        JSONArray json = new JSONArray();
        for (com.jalvilix.androidsdk.util.VastAd.CompanionAd companionAd : companionAds) {
            JSONObject companionJson = companionAd.getCompanionJson();
            if (companionJson!=null) {
                json.put(companionJson);
            }
        }
        return json;
    }

    public String getCompanionAdsString() {
        return companionAds.toString();
    }
    public JSONArray getAdVerifications(){
        JSONArray json = new JSONArray();
        for (VastAdVerification vastAdVerification: adVerifications){
            JSONObject verificationJson = vastAdVerification.getVastAdVerification();
            if (verificationJson != null){
                json.put(verificationJson);
            }
        }
        return json;
    }

    /**
     * Falls back to "[]" when there are no verifications, so callers always get a JSON array
     * string.
     */
    public String getAdVerificationsString(){
        JSONArray verificationJson = getAdVerifications();
        String verificationString = "[]";
        if (verificationJson != null && verificationJson.length() > 0) {
            verificationString = verificationJson.toString();
        }
        return verificationString;
    }
    public int getDuration() {
        return duration;
    }
    /**
     * Returns the map itself, not a copy, so changes made by callers are seen by this ad.
     */
    public HashMap<String, ArrayList<String>> getTrackers() { return trackers; }
    public HashMap<String, ArrayList<String>> getRawTrackers() { return rawTrackers;}
    public String getAdID() { return adId; }
    public String getAdTitle() {return adTitle;}
    public String getAdDescription() {return adDescription;}
    public String getAdParameters() {return adParameters;}
    public boolean isVpaidAd() {
        return vpaidAd;
    }
    public int getWidth() {return width; }
    public int getHeight() { return height; }

    public String getPlayURL() { return playUrl; }
    public String getFormat() {
        return format;
    }

    /**
     * Throws JSONException when "ad_id", "duration" or "tracking" is missing or of the wrong type;
     * optional fields use opt reads with defaults, and media errors are caught below.
     */
    public VastAd(JSONObject vast) throws JSONException {
        trackers = new HashMap<>();
        rawTrackers = new HashMap<>();
        icons = new JSONArray();
        adId = vast.getString("ad_id");
        adTitle = vast.optString("ad_title");
        adDescription = vast.optString("ad_description");
        // The input duration is multiplied by 1000, so 30 becomes 30000; the skip math below
        // divides by 1000 again.
        duration = vast.getInt("duration") * 1000;
        adParameters = vast.optString("ad_parameters", "");
        JSONObject skip = vast.optJSONObject("skip");
        if (skip != null) {
            isSkippable = skip.optBoolean("isSkippable", false);
            // With no "isAbsolute" key the offset is treated as absolute.
            boolean isAbsolute = skip.optBoolean("isAbsolute", true);
            if (isAbsolute) {
                // Absolute offsets are divided by 1000 with integer division, e.g. 5000 gives 5
                // and 999 gives 0; zero or negative values leave skipOffsetSec at -1.
                int skipAt = skip.optInt("skipOffsetSec", -1);
                if (skipAt > 0) {
                    skipOffsetSec = skipAt / 1000;
                }
            } else {
                // Relative offsets are scaled by the stored duration: 0.25 with an input duration
                // of 30 gives (int)(30000 * 0.25 / 1000) = 7, the fraction being dropped.
                double skipOffsetPercent = skip.optDouble("skipOffsetSec", -1);
                if (skipOffsetPercent > 0) {
                    skipOffsetSec = (int)(duration * skipOffsetPercent / 1000);
                }
            }
        }

        JSONArray trackingInfo = vast.getJSONArray("tracking");
        companionAds = new LinkedList<>();
        adVerifications = new LinkedList<>();
        bitrate = 0;

        // Companions and verifications are optional, but each entry must be a JSON object or
        // getJSONObject throws and the constructor fails.
        if (vast.has("companions")) {
            JSONArray companions = vast.getJSONArray("companions");
            JSONObject companion;
            for (int i = 0; i < companions.length(); i++) {
                companion = companions.getJSONObject(i);
                companionAds.add(new CompanionAd(companion));
            }
        }
        if (vast.has("verification")){
            JSONArray verifications = vast.getJSONArray("verification");
            JSONObject verification;
            for (int i = 0; i < verifications.length(); i++) {
                verification = verifications.getJSONObject(i);
                adVerifications.add(new VastAdVerification(verification));
            }
        }

        // A non-array "icons" value is swallowed and leaves an empty array, which then falls into
        // the logged error branch below.
        if (vast.has("icons")) {
            JSONArray icons = new JSONArray();
            try {
                icons = vast.getJSONArray("icons");
            } catch (Exception e) {
                // ignored
            }
            this.icons = icons;

            // The image URL is set only when both "data" and "clicks" exist, and click tracking
            // entries without "url" are skipped.
            if (icons.length() == 1) {
                JSONObject icon = icons.getJSONObject(0);
                if (icon.has("viewTracking")) { // optional field
                    JSONArray viewTrackingArray = icon.getJSONArray("viewTracking");
                    for (int iViewTrack = 0; iViewTrack < viewTrackingArray.length(); iViewTrack++) {
                        iconViewTrackingUrls.add(viewTrackingArray.getString(iViewTrack));
                    }
                }
                if (icon.has("data") && icon.has("clicks")) {
                    iconImageUrl = icon.getString("data");
                    JSONObject clicks = icon.getJSONObject("clicks");
                    if (clicks.has("clickThrough")) { // optional field
                        iconClickThroughUrl = clicks.getString("clickThrough");
                    }
                    if (clicks.has("tracking")) { // optional field
                        JSONArray clickTrackingArray = clicks.getJSONArray("tracking");
                        for (int iClickTrack = 0; iClickTrack < clickTrackingArray.length(); iClickTrack++) {
                            JSONObject clickTrackingObj = clickTrackingArray.getJSONObject(iClickTrack);
                            if (clickTrackingObj.has("url")) {
                                iconClickTrackingUrls.add(clickTrackingObj.getString("url"));
                            }
                        }
                    }
                }
            } else {
                AnvtLog.e(TAG, "Ad contained either 0 or more than 1 icon. Only 1 icon is supported.");
            }
        }

        int numTrackingEvents = trackingInfo.length();
        // Raw trackers keep the event type as given; trackers use the lowercased type
        for(int i = 0; i < numTrackingEvents; i++) {
            // Types "Start" and "START" give two raw keys but one "start" key holding both URLs in
            // input order; an entry without "type" or "url" throws JSONException.
            JSONObject trackerJson = trackingInfo.getJSONObject(i);
            String rawType = trackerJson.getString("type");
            String lowerType = trackerJson.getString("type").toLowerCase(Locale.ENGLISH);
            String value = trackerJson.getString("url");

            if (rawTrackers.get(rawType) == null) {
                rawTrackers.put(rawType, new ArrayList<String>());
            }
            if (trackers.get(lowerType) == null) {
                trackers.put(lowerType, new ArrayList<String>());
            }
            rawTrackers.get(rawType).add(value);
            trackers.get(lowerType).add(value);
        }

        for (int i = 0; i < numTrackingEvents; i++) {
            JSONObject trackerJSON = trackingInfo.getJSONObject(i);
            String event = trackerJSON.getString("type").toLowerCase(Locale.US);
            String trackingURLString = trackerJSON.getString("url");
        }

        // Any JSONException while reading media, such as no "media" array or a matching entry
        // without width, height or url, clears playUrl and ends the loop, while width, height,
        // format and bitrate keep whatever was set before.
        try {
            JSONArray media = vast.getJSONArray("media");
            for(int i = 0; i < media.length(); i++) {
                JSONObject mediaObj = media.getJSONObject(i);
                // Types match by substring, so "video/mp4" qualifies; entries of other types are
                // ignored entirely.
                if (mediaObj.getString("type").contains("mp4") || mediaObj.getString("type").contains("application/x-mpegURL") || mediaObj.getString("type").contains("application/javascript")) {
                    int mediaWidth = mediaObj.getInt("width");
                    int mediaHeight = mediaObj.getInt("height");
                    // Take a stream of 720p or smaller, but keep an HLS stream once one is chosen
                    if (mediaWidth <= 1280 && mediaHeight <= 720 && (playUrl == null || !format.contains("application/x-mpegURL"))) {
                        // Later qualifying entries overwrite earlier ones until an HLS entry is
                        // chosen: mp4 at 640x360, then HLS, then mp4 at 1280x720 ends with the HLS
                        // entry chosen.
                        width = mediaWidth;
                        height = mediaHeight;
                        // Bitrate is overwritten only when present, so otherwise it carries over
                        // from an earlier chosen entry or stays 0.
                        if (mediaObj.has("bitrate")) {
                            this.bitrate = mediaObj.getInt("bitrate");
                        }
                        playUrl = mediaObj.getString("url");
                        format = mediaObj.getString("type");
                        String apiFramework = mediaObj.optString("apiFramework", "");
                        // vpaidAd follows the last chosen entry, and any apiFramework other than
                        // "VPAID", ignoring case, resets it to false.
                        vpaidAd = apiFramework.equalsIgnoreCase("VPAID");
                    }
                    if(playUrl != null){
                        try {
                            if(new URI(playUrl).getScheme() == null){
                                playUrl = "http:" + playUrl;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            playUrl = null;
        }
    }
}
