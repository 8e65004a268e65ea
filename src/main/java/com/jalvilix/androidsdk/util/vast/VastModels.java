/*
 * Holds the data model of a parsed VAST ad response and turns it into a flattened JSON form. A
 * Vast keeps ads in two lists, and Vast.toJson calls Ad.toJson for each one. Ad.toJson walks the
 * ad's creatives to gather duration, tracking events, companions, skip settings, ad parameters,
 * media files and icons. Each Creative subclass appends its own tracking events to one shared
 * JSONArray, so that array follows the order of impressions, then creatives, then each creative's
 * nested items. The enum parse methods and FlexibleOffset.parse turn attribute or element text
 * into typed values.
 */
package com.jalvilix.androidsdk.util.vast;

import android.annotation.SuppressLint;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All Vast model class definitions.
 */

public class VastModels {

    /**
     * Log tag used when Vast.toJson fails to build its array.
     */
    private static final String TAG = "VastModels";

    /**
     * Checked exception that carries only a message; getMessage and toString both return it, so
     * printing the exception gives the bare message without the class-name prefix that
     * Throwable.toString adds.
     */
    public static class VastException extends Exception {
        private String message = null;

        public VastException(String message) {
            super(message);
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Represents a parsed VAST response.
     */
    public static class Vast {

        public String version = null;
        public String error = null;
        /**
         * adBuffet starts as an empty list, while adPod stays null until something assigns it,
         * which is why toJson checks both for null.
         */
        public List<Ad> adBuffet = null; // not officially part of VAST, just a bucket of ads
        public List<Ad> adPod = null;    // officially VAST

        protected Vast() {
            // set defaults
            adBuffet = new LinkedList<>();
        }

        /**
         * Puts adPod ads first and adBuffet ads after them, so a pod of 2 and a buffet of 1 give 3
         * entries, with the pod ads at index 0 and 1. A JSONException from any ad discards the
         * whole array and returns null, so callers must handle null.
         */
        public JSONArray toJson() {
            JSONArray array = new JSONArray();
            try {
                if (this.adPod != null) {
                    for (Ad ad : this.adPod) {
                        array.put(ad.toJson());
                    }
                }
                if (this.adBuffet != null) {
                    for (Ad ad : this.adBuffet) {
                        array.put(ad.toJson());
                    }
                }
            } catch (JSONException je) {
                AnvtLog.e(TAG, "Unable to create JSONArray from VAST: " + je);
                return null;
            }
            return array;
        }

    }

    /**
     * Represents a parsed Vast Ad (part of an InLine or Wrapper)
     */
    public static class Ad implements Comparable<Ad> {

        public String id = null;
        /**
         * Default 0 is what compareTo reads when no sequence was set.
         */
        public int sequence = 0;
        public AdSystem adSystem = null;
        public String adTitle = null;
        public String description = null;
        public String advertiser = null;
        public Pricing pricing = null;
        public String survey = null;
        public List<String> errors = null;
        public List<String> impressions = null;
        public List<Creative> creatives = null;
        public List<Extension> extensions = null;

        /**
         * The four lists start empty so the JSON builders can iterate them without null checks;
         * adSystem, pricing and the string fields stay null.
         */
        protected Ad() {
            // set defaults
            errors = new LinkedList<>();
            impressions = new LinkedList<>();
            creatives = new LinkedList<>();
            extensions = new LinkedList<>();
        }

        @Override
        public int compareTo(Ad other) {
            // Orders ads by ascending sequence through subtraction: sequences 1 and 3 give -2, so
            // the ad with sequence 1 sorts first, and equal sequences compare as 0.
            return this.sequence - other.sequence;
        }

        /**
         * Convert to a custom json object that we define
         * which doesn't rely on exact VAST structure
         * (duration, tracking, companions, skip, ad_id, ad_title,
         * ad_description, ad_parameters, media and icons).
         * @throws JSONException
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            // Every builder scans the same creatives list independently, so the order of these
            // puts has no effect on the values produced.
            json.put("duration", getDurationSeconds());
            json.put("tracking", buildTrackingJson());
            json.put("companions", buildCompanionsJson());
            json.put("skip", buildSkipJson());
            // Android's JSONObject.put removes the key when the value is null, so a null id, title
            // or description leaves that key out of the object.
            json.put("ad_id", this.id);
            json.put("ad_title", this.adTitle);
            json.put("ad_description", this.description);
            json.put("ad_parameters", getAdParameters());
            json.put("media", buildMediaJson());
            // Icons are added only when at least one exists, whereas tracking, companions, skip
            // and media are always present, even as empty arrays or an empty object.
            JSONArray icons = buildIconsJson();
            if (icons.length() > 0) {
                json.put("icons", icons);
            }

            return json;
        }

        // utility methods
        private double getDurationSeconds() {
            // Only the first LinearCreative counts; its duration is divided by 1000, so 30500
            // becomes 30.5. An ad with no linear creative reports 0.
            LinearCreative linear = null;
            for (Creative creative : this.creatives) {
                if (creative instanceof LinearCreative) {
                    linear = (LinearCreative) creative;
                    break;
                }
            }
            if (linear == null) {
                return 0;
            }
            return linear.duration / 1000d;
        }
        private JSONArray buildTrackingJson() throws JSONException {
            // add top level impressions
            JSONArray trackingArr = new JSONArray();
            // Ad-level impressions come first in the array, each labelled IMPRESSION.
            for (String url : this.impressions) {
                trackingArr.put(VastHelpers.createTrackingEventJson("IMPRESSION", url));
            }
            // add creative specific tracking events
            for (Creative creative : this.creatives) {
                // Each creative appends to the same array in list order, through its own
                // addTrackingEventsToJson.
                creative.addTrackingEventsToJson(trackingArr);
            }
            return trackingArr;
        }
        /**
         * Flattens the companions of every CompanionAdsCreative into one array. Content and type
         * come from the companion's resource; a resource of none of the three known kinds yields
         * null for both, and put then drops those keys.
         */
        private JSONArray buildCompanionsJson() throws JSONException {
            JSONArray companionArr = new JSONArray();
            for (Creative creative : this.creatives) {
                if (creative instanceof CompanionAdsCreative) {
                    CompanionAdsCreative ca = (CompanionAdsCreative) creative;
                    for (Companion c : ca.companions) {
                        JSONObject cObj = new JSONObject();
                        cObj.put("id", c.id);
                        cObj.put("width", c.width);
                        cObj.put("height", c.height);
                        cObj.put("clickthrough", c.clickThrough);
                        cObj.put("content", c.getContent());
                        cObj.put("type", c.getType());
                        companionArr.put(cObj);
                    }
                }
            }
            return companionArr;
        }
        /**
         * Collects media files from every LinearCreative, not only the first one as
         * getDurationSeconds does.
         */
        private JSONArray buildMediaJson() throws JSONException {
            JSONArray mediaArr = new JSONArray();
            for (Creative creative : this.creatives) {
                if (creative instanceof LinearCreative) {
                    LinearCreative ic = (LinearCreative) creative;
                    ic.addMediaFilesToJson(mediaArr);
                }
            }
            return mediaArr;
        }
        /**
         * Icons in the form VastAd reads: "data" is the image URL, "clicks" holds the click-through
         * and the click tracking URLs, "viewTracking" the view tracking URLs.
         */
        private JSONArray buildIconsJson() throws JSONException {
            JSONArray iconArr = new JSONArray();
            for (Creative creative : this.creatives) {
                if (creative instanceof LinearCreative) {
                    for (Icon icon : ((LinearCreative) creative).icons) {
                        JSONObject iconObj = new JSONObject();
                        iconObj.put("program", icon.program);
                        // Only a StaticResource supplies "data"; icons with an iframe or HTML
                        // resource get no "data" key.
                        if (icon.resource instanceof StaticResource) {
                            iconObj.put("data", ((StaticResource) icon.resource).url);
                        }
                        JSONObject clicks = new JSONObject();
                        clicks.put("clickThrough", icon.clickThrough);
                        JSONArray clickTracking = new JSONArray();
                        for (String url : icon.clickTracking) {
                            // Each click tracking URL is wrapped as an object with a "url" key,
                            // while viewTracking below stays a plain array of strings.
                            clickTracking.put(new JSONObject().put("url", url));
                        }
                        clicks.put("tracking", clickTracking);
                        iconObj.put("clicks", clicks);
                        iconObj.put("viewTracking", new JSONArray(icon.viewTracking));
                        iconArr.put(iconObj);
                    }
                }
            }
            return iconArr;
        }
        /**
         * If several linear creatives carry a skip offset, the later one overwrites the earlier
         * keys. When none has one, the object stays empty and has no isSkippable key.
         */
        private JSONObject buildSkipJson() throws JSONException {
            JSONObject skipJson = new JSONObject();
            for (Creative creative : this.creatives) {
                if (creative instanceof LinearCreative) {
                    LinearCreative ic = (LinearCreative) creative;
                    VastModels.FlexibleOffset offset =  ic.skipOffset;
                    if (offset != null) {
                        skipJson.put("isSkippable", true);
                        skipJson.put("isAbsolute", offset.isAbsolute);
                        if (offset.isAbsolute) {
                            // The same key carries either value, and isAbsolute tells the reader
                            // which: an absolute offset passes through as stored, while a relative
                            // one is a fraction such as 0.25.
                            skipJson.put("skipOffsetSec", offset.absoluteOffset);
                        } else {
                            skipJson.put("skipOffsetSec", offset.relativeOffset);
                        }
                    }
                }
            }
            return skipJson;
        }
        /**
         * Returns "" when no LinearCreative exists. It returns the first linear's adParameters as
         * is, so a null there makes toJson drop the ad_parameters key.
         */
        private String getAdParameters() throws JSONException {
            String adParameters = "";
            for (Creative creative : this.creatives) {
                if (creative instanceof LinearCreative) {
                    LinearCreative ic = (LinearCreative) creative;
                    adParameters = ic.adParameters;
                    break;
                }
            }
            return adParameters;
        }

    }

    /**
     * Referenced by Ad
     */
    public static class AdSystem {

        /**
         * Plain holder with no logic; both values stay null until assigned.
         */
        public String version = null;
        public String value = null;

        protected AdSystem() {
            // set defaults
        }

    }

    /**
     * Referenced by Ad
     */
    public static class Pricing {

        public PricingModel model = null;
        public String currency = null;
        /**
         * The amount is stored as a double; the model and currency stay null until set.
         */
        public double value = 0;

        protected Pricing() {
            // set defaults
        }

    }

    public enum PricingModel {
        CPC,
        CPM,
        CPE,
        CPV;

        /**
         * The annotation silences the lint warning about calling toUpperCase without an explicit
         * locale.
         */
        @SuppressLint("DefaultLocale")
        public static PricingModel parse(String val, boolean isAttr) {
            // Upper-cases the text before valueOf, so "cpm" becomes CPM; a name that matches no
            // constant makes valueOf throw IllegalArgumentException. Null text outside an
            // attribute gives null.
            if (isAttr || val != null) {
                return PricingModel.valueOf(val.toUpperCase());
            }
            return null;
        }
    }

    /**
     * Marker type with no members; Companion and Icon tell the concrete kind apart with
     * instanceof.
     */
    public interface Resource {}

    public static class StaticResource implements Resource {

        /**
         * Companion.getMimeType returns this value, and it is the only resource kind that carries
         * one.
         */
        public String creativeType = null;
        public String url = null;

        protected StaticResource() {
            // set defaults
        }

    }

    public static class IFrameResource implements Resource {

        public String url = null;

        protected IFrameResource() {
            // set defaults
        }

    }

    public static class HtmlResource implements Resource {

        public String value = null;

        protected HtmlResource() {
            // set defaults
        }

    }

    /**
     * Base for all creative kinds. Each subclass appends its tracking events to an array the
     * caller owns, never to a new one.
     */
    public abstract static class Creative {

        public String id = null;
        public int sequence = 0;
        public String adId = null;
        public String apiFramework = null;

        public abstract void addTrackingEventsToJson(JSONArray json) throws JSONException;

        // defaults handled in concrete classes
    }

    public static class LinearCreative extends Creative {

        /**
         * Null means not skippable: buildSkipJson writes nothing for a creative without an offset.
         */
        public FlexibleOffset skipOffset = null;
        public String adParameters = null;
        /**
         * getDurationSeconds divides this by 1000 to produce seconds.
         */
        public long duration = 0;
        public List<MediaFile> mediaFiles = null;
        public List<TrackingEvent> trackingEvents = null;
        public String clickThrough = null;
        public List<String> clickTracking = null;
        public List<String> customClicks = null;
        public List<Icon> icons = null;
        public List<Object> extensions = null;

        protected LinearCreative() {
            // set defaults
            mediaFiles = new LinkedList<>();
            trackingEvents = new LinkedList<>();
            clickTracking = new LinkedList<>();
            customClicks = new LinkedList<>();
            icons = new LinkedList<>();
            extensions = new LinkedList<>();
        }

        /**
         * Appends in a fixed order: the creative's own events labelled with their type text, then
         * CLICKTRACKING entries, then one CLICKTHROUGH entry if set.
         */
        @Override
        public void addTrackingEventsToJson(JSONArray json) throws JSONException {
            // individual linear tracking events
            for (TrackingEvent event : this.trackingEvents) {
                json.put(VastHelpers.createTrackingEventJson(event.type.toString(), event.value));
            }
            // clicktracking
            for (String value : this.clickTracking) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTRACKING", value));
            }
            // clickthrough
            if (this.clickThrough != null) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTHROUGH", this.clickThrough));
            }
        }

        /**
         * Creates custom Json for the LinearCreative's media files
         */
        public void addMediaFilesToJson(JSONArray arr) throws JSONException {
            // Exports only six fields per file; delivery, codec, scalable, aspect ratio and the
            // bitrate bounds are not written. Null type, url or apiFramework values are dropped by
            // put.
            for (MediaFile mf : this.mediaFiles) {
                JSONObject obj = new JSONObject();
                obj.put("type", mf.type);
                obj.put("bitrate", mf.bitrate);
                obj.put("url", mf.url);
                obj.put("width", mf.width);
                obj.put("height", mf.height);
                obj.put("apiFramework", mf.apiFramework);
                arr.put(obj);
            }
        }

    }

    public enum MediaFileDelivery {
        STREAMING,
        PROGRESSIVE;

        @SuppressLint("DefaultLocale")
        public static MediaFileDelivery parse(String val, boolean isAttr) {
            // Follows the same pattern as PricingModel.parse: upper-case, then valueOf, so
            // "progressive" maps to PROGRESSIVE.
            if (isAttr || val != null) {
                return MediaFileDelivery.valueOf(val.toUpperCase());
            }
            return null;
        }
    }

    /**
     * Referenced by LinearCreative, typically one of many.
     */
    public static class MediaFile {

        public String id = null;
        public MediaFileDelivery delivery = null;
        public String type = null;
        public long bitrate = 0;
        public long minBitrate = 0;
        public long maxBitrate = 0;
        public int width = 0;
        public int height = 0;
        public boolean scalable = false;
        /**
         * Defaults to true, unlike scalable, which defaults to false.
         */
        public boolean maintainAspectRatio = true;
        public String codec = null;
        public String apiFramework = null;
        public String url = null;

        protected MediaFile() {
            // set defaults
        }

    }

    /**
     * Referenced by LinearCreative or NonLinearAdsCreative, typically many.
     */
    public static class TrackingEvent {

        public String type = null;
        /**
         * Holds the result of FlexibleOffset.parse; the JSON built here writes only type and
         * value, not the offset.
         */
        public FlexibleOffset offset = null;
        public String value = null;

        protected TrackingEvent() {
            // set defaults
        }

    }

    /**
     * Referenced by LinearCreative.
     */
    public static class Icon {

        /**
         * buildIconsJson writes this under "program"; the size, position, duration and offset
         * fields are not exported.
         */
        public String program = null;
        public int width = 0;
        public int height = 0;
        public String xPosition = null;
        public String yPosition = null;
        public long duration = 0;
        public long offset = 0;
        public String apiFramework = null;
        public Resource resource = null;
        public String clickThrough = null;
        public List<String> clickTracking = null;
        public List<String> viewTracking = null;

        /**
         * Both URL lists start empty, so buildIconsJson can build its arrays without null checks.
         */
        protected Icon() {
            // set defaults
            clickTracking = new LinkedList<>();
            viewTracking = new LinkedList<>();
        }

    }

    public enum CompanionAdsRequired {
        NONE,
        ANY,
        ALL;

        @SuppressLint("DefaultLocale")
        public static CompanionAdsRequired parse(String val, boolean isAttr) {
            // Same upper-case-then-valueOf pattern, so "any" maps to ANY.
            if (isAttr || val != null) {
                return CompanionAdsRequired.valueOf(val.toUpperCase());
            }
            return null;
        }
    }

    public enum CompanionType {
        STATIC,
        HTML,
        IFRAME;

        @SuppressLint("DefaultLocale")
        public static CompanionType parse(String val, boolean isAttr) {
            // Same pattern, so "html" maps to HTML.
            if (isAttr || val != null) {
                return CompanionType.valueOf(val.toUpperCase());
            }
            return null;
        }
    }

    /**
     * Referenced by Ad, typically many.
     */
    public static class CompanionAdsCreative extends Creative {

        /**
         * Holds the parsed required attribute; nothing in the JSON output reads it.
         */
        public CompanionAdsRequired required = null;
        public List<Companion> companions = null;

        protected CompanionAdsCreative() {
            // set defaults
            companions = new LinkedList<>();
        }

        @Override
        public void addTrackingEventsToJson(JSONArray json) throws JSONException {
            // Delegates to each companion in list order, so companion events are grouped in the
            // same order as companions.
            for (Companion companion : companions) {
                companion.addTrackingEventsToJson(json);
            }
        }

    }

    /**
     * Referenced by CompanionAdsCreative, typically many.
     */
    public static class Companion {

        public String id = null;
        public int width = 0;
        public int height = 0;
        public int assetWidth = 0;
        public int assetHeight = 0;
        public int expandedWidth = 0;
        public int expandedHeight = 0;
        public String apiFramework = null;
        public String adSlotId = null;
        public Resource resource = null;
        public String adParameters = null;
        public String altText = null;
        public String clickThrough = null;
        public List<String> clickTracking = null;
        public List<String> viewTracking = null;

        protected Companion() {
            // set defaults
            clickTracking = new LinkedList<>();
            viewTracking = new LinkedList<>();
        }

        /**
         * Only a static resource declares a creative type, so iframe, HTML and missing resources
         * all give null.
         */
        public String getMimeType() {
            if (this.resource instanceof StaticResource) {
                StaticResource res = (StaticResource) this.resource;
                return res.creativeType;
            }
            // can't get mime type from IFRAME or HTML
            return null;
        }

        /**
         * Static and iframe resources yield their URL, an HTML resource its markup text, and a
         * missing or other resource null.
         */
        public String getContent() {
            if (this.resource instanceof StaticResource) {
                StaticResource res = (StaticResource) this.resource;
                return res.url;
            } else if (this.resource instanceof IFrameResource) {
                IFrameResource res = (IFrameResource) this.resource;
                return res.url;
            } else if (this.resource instanceof HtmlResource) {
                HtmlResource res = (HtmlResource) this.resource;
                return res.value;
            }
            return null;
        }

        /**
         * Maps the resource kind to its enum constant, matching the branch order of getContent; no
         * resource gives null.
         */
        public CompanionType getType() {
            if (this.resource instanceof StaticResource) {
                return CompanionType.STATIC;
            } else if (this.resource instanceof IFrameResource) {
                return CompanionType.IFRAME;
            } else if (this.resource instanceof HtmlResource) {
                return CompanionType.HTML;
            }
            return null;
        }

        /**
         * Appends VIEWTRACKING entries first, then CLICKTRACKING, then CLICKTHROUGH if set.
         */
        public void addTrackingEventsToJson(JSONArray json) throws JSONException {
            // viewtracking
            for (String value : this.viewTracking) {
                json.put(VastHelpers.createTrackingEventJson("VIEWTRACKING", value));
            }
            // clicktracking
            for (String value : this.clickTracking) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTRACKING", value));
            }
            // clickthrough
            if (this.clickThrough != null) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTHROUGH", this.clickThrough));
            }
        }

    }

    /**
     * Referenced by Ad.
     */
    public static class NonLinearAdsCreative extends Creative {

        public List<NonLinear> nonLinears = null;
        public List<TrackingEvent> trackingEvents = null;

        protected NonLinearAdsCreative() {
            // set defaults
            nonLinears = new LinkedList<>();
            trackingEvents = new LinkedList<>();
        }

        @Override
        public void addTrackingEventsToJson(JSONArray json) throws JSONException {
            // individual non-linear tracking events
            for (TrackingEvent event : trackingEvents) {
                json.put(VastHelpers.createTrackingEventJson(event.type.toString(), event.value));
            }
            for (NonLinear nonLinear : nonLinears) {
                nonLinear.addTrackingEventsToJson(json);
            }
        }

    }

    /**
     * Referenced by NonLinearAdsCreative, typically many.
     */
    public static class NonLinear {

        public String id = null;
        public int width = 0;
        public int height = 0;
        public int expandedWidth = 0;
        public int expandedHeight = 0;
        public boolean scalable = false;
        public boolean maintainAspectRatio = true;
        public long minSuggestedDuration = 0;
        public String apiFramework = null;
        public Resource resource = null;
        public String clickThrough = null;
        public List<String> clickTracking = null;
        public String adParameters = null;

        /**
         * Only the click tracking list is created; NonLinear has no view tracking list.
         */
        protected NonLinear() {
            // set defaults
            clickTracking = new LinkedList<>();
        }

        /**
         * Emits click entries only, CLICKTRACKING before CLICKTHROUGH.
         */
        public void addTrackingEventsToJson(JSONArray json) throws JSONException {
            // clicktracking
            for (String value : this.clickTracking) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTRACKING", value));
            }
            // clickthrough
            if (this.clickThrough != null) {
                json.put(VastHelpers.createTrackingEventJson("CLICKTHROUGH", this.clickThrough));
            }
        }

    }

    /**
     * Kept in Ad.extensions, but Ad.toJson does not export extensions.
     */
    public static class Extension {

        public String type = null;
        public String value = null;

        protected Extension() {
            // set defaults
        }

    }

    public static class FlexibleOffset {

        /**
         * A fresh offset counts as absolute with zero values; parseOffset overrides these for the
         * branch it takes.
         */
        public boolean isAbsolute = true;
        public double relativeOffset = 0;
        public long absoluteOffset = 0;

        /**
         * Returns null either for missing input or for text the helpers could not parse, so
         * callers cannot tell those two cases apart.
         */
        public static FlexibleOffset parse(String offsetStr, boolean isAttr) {
            FlexibleOffset offset = null;
            // A missing value gives a null offset without parsing, whether or not it comes from
            // an attribute.
            if (offsetStr != null) {
                offset = FlexibleOffset.parseOffset(offsetStr, isAttr);
            }
            return offset;
        }

        private static FlexibleOffset parseOffset(String offsetStr, boolean isAttr) {
            FlexibleOffset offset = null;
            // A trailing percent sign selects a relative offset; any other text is read as a time.
            if (offsetStr.endsWith("%")) {
                double val = VastHelpers.percentStringToDouble(offsetStr, isAttr);
                // NaN from the helper signals a failed parse and leaves the result null.
                if (!Double.isNaN(val)) {
                    offset = new FlexibleOffset();
                    // Divides by 100 before storing, so a helper result of 25 is kept as 0.25.
                    offset.relativeOffset = val /= 100.0;
                    offset.isAbsolute = false;
                }
            } else {
                long val = VastHelpers.timeStringToLong(offsetStr, isAttr);
                // A negative helper result signals failure; zero is accepted as a valid offset.
                if (val >= 0) {
                    offset = new FlexibleOffset();
                    offset.absoluteOffset = val;
                    offset.isAbsolute = true;
                }
            }
            return offset;
        }

        protected FlexibleOffset() {
            // set defaults
        }

    }

}
