/*
 * Provides static helpers for reading VAST XML with an XmlPullParser and for turning attribute
 * strings into numbers. The reader methods move the parser forward and leave it at a known event,
 * so callers must invoke them at the position each one expects. The converters share one pattern:
 * optional input falls back to a default on null or bad text, while required input lets the parse
 * exception reach the caller.
 */
package com.jalvilix.androidsdk.util.vast;

import android.text.Html;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastHelpers {
    private static final String TAG = "Helpers";

    /**
     * Moves the parser one event forward; on text it returns the trimmed text and leaves the
     * parser on the next tag. Otherwise it logs and returns "", with the parser already past the
     * event it read, such as the end tag of an empty element.
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException, VastModels.VastException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            AnvtLog.w(TAG, "No text: " + parser.getName());
        }
        return result.trim();
    }

    // Read the string and tags inside this tag as text, omitting this tag
    // returns the text found within this elements tags
    // xxxx<b>xxx</b>xxxx
    // Should return everything in the element in an xml format
    public static String readInnerXmlAsText(XmlPullParser xmlParser) throws XmlPullParserException, IOException, VastModels.VastException {
        StringBuilder toReturn = new StringBuilder();
        // Must be called on the element's START_TAG, and returns with the parser on its matching
        // END_TAG. Inner content "a<b>c</b>d" yields "a<b >c</b>d", because rebuilt start tags
        // always carry a space after the name and after each attribute.
        if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int xmlDepth = 1;  // since we are already at level 1
        while (xmlDepth != 0) {
            switch (xmlParser.next()) {
                case XmlPullParser.END_TAG:
                    xmlDepth--;
                    if (xmlDepth > 0) {
                        // Append only if these are embedded tags
                        toReturn.append("</" + xmlParser.getName() + ">");
                    }
                    break;
                case XmlPullParser.START_TAG:
                    xmlDepth++;
                    StringBuilder allAttrs = new StringBuilder();
                    for (int x = 0; x < xmlParser.getAttributeCount(); x++) {
                        allAttrs.append(xmlParser.getAttributeName(x) + "=\"" + xmlParser.getAttributeValue(x) + "\" ");
                    }
                    toReturn.append("<" + xmlParser.getName() + " " + allAttrs.toString() + ">");
                    break;
                default:
                    // Text and other events are appended as getText returns them, without
                    // escaping.
                    toReturn.append(xmlParser.getText());
            }
        }
        return toReturn.toString();
    }

    // Skip this element (and nested ones)
    public static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException, VastModels.VastException {
        // Starts on the START_TAG and ends on its matching END_TAG; the depth counts nested tags,
        // e.g. <a><b/></a> goes 1, 2, 1, 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Integer.MIN_VALUE marks a missing or unparseable optional value.
     */
    public static int stringToInt(String s, boolean required) {
        return stringToInt(s, required, Integer.MIN_VALUE);
    }
    /**
     * Optional input returns defaultValue for null or for text such as "12px" (logged); required
     * input calls parseInt directly, so a bad or null string throws NumberFormatException to the
     * caller.
     */
    public static int stringToInt(String s, boolean required, int defaultValue) {
        if (!required) {
            if (s != null) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    AnvtLog.e(TAG, "Unable to parse string to int: " + s);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return Integer.parseInt(s);
        }
    }

    public static long stringToLong(String s, boolean required) {
        return stringToLong(s, required, Long.MIN_VALUE);
    }
    /**
     * Same rules as stringToInt, with long parsing and Long.MIN_VALUE as the short overload's
     * default.
     */
    public static long stringToLong(String s, boolean required, long defaultValue) {
        if (!required) {
            if (s != null) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    AnvtLog.e(TAG, "Unable to parse string to long: " + s);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return Long.parseLong(s);
        }
    }

    public static double stringToDouble(String s, boolean required) {
        // NaN is the default here; test the result with Double.isNaN, since NaN never equals
        // itself.
        return stringToDouble(s, required, Double.NaN);
    }
    /**
     * Unlike the int and long forms, a null required string makes parseDouble throw
     * NullPointerException rather than NumberFormatException.
     */
    public static double stringToDouble(String s, boolean required, double defaultValue) {
        if (!required) {
            if (s != null) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    AnvtLog.e(TAG, "Unable to parse string to double: " + s);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return Double.parseDouble(s);
        }
    }

    /**
     * parseBoolean returns true only for "true" in any letter case, so an optional string such as
     * "yes" gives false, and defaultValue applies only to null.
     */
    public static boolean stringToBoolean(String s, boolean required, boolean defaultValue) {
        if (!required) {
            if (s != null) {
                try {
                    return Boolean.parseBoolean(s);
                } catch (NumberFormatException e) {
                    AnvtLog.e(TAG, "Unable to parse string to boolean: " + s);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return Boolean.parseBoolean(s);
        }
    }

    public static long timeStringToLong(String s, boolean required) {
        return timeStringToLong(s, required, Long.MIN_VALUE);
    }
    /**
     * Optional input returns defaultValue on null or on any exception from the helper, such as too
     * few fields; required input lets those exceptions reach the caller.
     */
    public static long timeStringToLong(String s, boolean required, long defaultValue) {
        if (!required) {
            if (s != null) {
                try {
                    return timeStringToLongHelper(s, required, defaultValue);
                } catch (Exception e) {
                    AnvtLog.e(TAG, "Unable to parse time string to long: " + s);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return timeStringToLongHelper(s, required, defaultValue);
        }
    }

    /**
     * Splits on ':' and expects hours, minutes and seconds, where the seconds part may carry a
     * fraction: "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500 milliseconds. Fields beyond
     * the third are ignored.
     */
    public static long timeStringToLongHelper(String s, boolean required, long defaultValue) {
        String[] stringSplitTime = s.split(":");
        int hours, minutes;
        long totalMillis;

        hours = Integer.parseInt(stringSplitTime[0]);
        minutes = Integer.parseInt(stringSplitTime[1]);

        totalMillis = hours * 60 * 60 * 1000 + minutes * 60 * 1000 + (long) (1000 * Double.parseDouble(stringSplitTime[2]));
        return totalMillis;
    }


    public static double percentStringToDouble(String s, boolean required) {
        return percentStringToDouble(s, required, Double.NaN);
    }
    /**
     * Drops the last character, the percent sign, and parses the rest, so "25%" gives 25.0, not
     * 0.25; parse failures then follow stringToDouble's rules.
     */
    public static double percentStringToDouble(String s, boolean required, double defaultValue) {
        if (!required) {
            if (s != null) {
                return stringToDouble(s.substring(0, s.length()-1), required, defaultValue);
            } else {
                return defaultValue;
            }
        } else {
            return stringToDouble(s.substring(0, s.length()-1), required, defaultValue);
        }
    }

    /**
     * Html.fromHtml turns entities such as "&amp;" into "&" and drops any markup tags.
     */
    public static String xmlDecode(final String text) {
        return Html.fromHtml(text).toString();
    }

    /**
     * Only null is rejected; an empty string passes through.
     */
    public static String requireString(String s) throws VastModels.VastException {
        if (s == null) {
            throw new VastModels.VastException("Required string is null");
        } else {
            return s;
        }
    }

    /**
     * Produces the "type" and "url" pair that VastAd's constructor reads from each "tracking"
     * entry.
     */
    public static JSONObject createTrackingEventJson(String type, String url) throws JSONException {
        JSONObject trackingObj = new JSONObject();
        trackingObj.put("type", type);
        trackingObj.put("url", url);
        return trackingObj;
    }
}
