/*
 * Plain data holders for a parsed VMAP document: a root with its ad breaks and extensions, each
 * break with its ad source, tracking events and extensions, and each source pointing at parsed
 * VAST data, custom data or an ad tag URI. Constructors are protected, so instances come from this
 * package, where the parser fills the public fields directly. The root's toJson turns the breaks
 * into a JSON array of one object per break, built by each break's own toJson.
 */
package com.jalvilix.androidsdk.util.vmap;

import android.annotation.SuppressLint;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vast.VastModels;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VmapModels {
    private static final String VAST_LOG_TAG = "VastModels";

    public enum TrackingType {
        BREAKSTART,
        BREAKEND,
        ERROR;

        @SuppressLint("DefaultLocale")
        public static TrackingType parse(String value, boolean required) {
            if (required || (value != null))
                return TrackingType.valueOf(value.toUpperCase());
            else
                return null;
        }
    }

    public static class Vmap {
        public String version = null;
        public List<AdBreak> adBreaks = null;
        public List<Extension> extensions = null;

        /**
         * Both lists start empty so the parser can add to them without null checks; a parsed
         * Extensions element replaces the extensions list.
         */
        protected Vmap() {
            adBreaks = new LinkedList<>();
            extensions = new LinkedList<>();
        }

        // Returns null if an ad break cannot be converted to JSON.
        public JSONArray toJson() {
            JSONArray adBreakArray = new JSONArray();
            try {
                for (AdBreak adBreak : adBreaks) { adBreakArray.put(adBreak.toJson()); }
            } catch (JSONException | NullPointerException e) {
                AnvtLog.e(VAST_LOG_TAG, "Unable to create JSONArray from VMAP: " + e);
                return null;
            }
            AnvtLog.d(VAST_LOG_TAG, "There are " + adBreakArray.length() + " ad breaks.");
            return adBreakArray;
        }

    }

    public static class AdBreak {
        public String timeOffset = null;
        public String breakType = null;
        public String breakId = null;
        public AdSource adSource = null;
        public List<TrackingEvent> trackingEvents = null;
        public List<Extension> extensions = null;

        /**
         * Only trackingEvents starts as an empty list; extensions and adSource stay null unless
         * the matching child element is parsed.
         */
        protected AdBreak() {
            trackingEvents = new LinkedList<>();
        }

        /**
         * Only timeOffset, breakId, the source id and the VAST ads go into the object; breakType,
         * tracking events and extensions are left out. org.json drops a key whose value is null,
         * so a missing timeOffset simply does not appear.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("timeOffset", timeOffset);
            jsonObj.put("breakId", breakId);
            jsonObj.put("id", adSource.id);
            jsonObj.put("ads", adSource.vastAdData.toJson());
            return jsonObj;
        }
    }

    public static class AdSource {
        public String id = null;
        public boolean allowMultipleAds = true;
        public boolean followRedirects = true;
        public VastModels.Vast vastAdData = null;
        public String customAdData = null;
        public String customAdDataTemplateType = null;
        public String adTagUri = null;
        public String adTagUriTemplateType = null;

        protected AdSource() {}
    }

    public static class TrackingEvent {
        public TrackingType type = null;
        public String value = null;

        protected TrackingEvent() {}
    }

    public static class Extension {
        public String type = null;
        public String value = null;

        protected Extension() {}
    }

}
