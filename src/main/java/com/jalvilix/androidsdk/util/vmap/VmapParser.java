/*
 * Turns VMAP XML, fetched from a URI or read from a stream, into VmapModels objects using a
 * namespace-aware pull parser. Each parse method requires the parser to stand on its own start
 * tag, reads its attributes, then loops over child start tags, handing known ones to the matching
 * method and skipping the rest, and returns standing on its own end tag. VASTAdData content goes
 * to VastParser on the same parser instance. Any failure yields null from getVmap, except that a
 * broken AdBreak is logged and dropped while the rest of the document is kept.
 */
package com.jalvilix.androidsdk.util.vmap;

import android.util.Xml;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vast.VastHelpers;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VmapParser {
    private final static String LOG_TAG = "VmapParser";

    /**
     * Every VMAP element must carry this namespace URI, because each require call checks it; the
     * same local names in another namespace fail.
     */
    private static final String VMAP_NAMESPACE = "http://www.iab.net/vmap-1.0";

    // Flags handed to the VAST parser when the ad source follows redirects.
    private static final int VAST_FLAGS = 4;

    // XML parser tag's
    private static final String VMAP_ELEMENT = "VMAP";
    private static final String AD_BREAK_ELEMENT = "AdBreak";
    private static final String AD_SOURCE_ELEMENT = "AdSource";
    private static final String VAST_AD_DATA_ELEMENT = "VASTAdData";
    private static final String CUSTOM_AD_DATA_ELEMENT = "CustomAdData";
    private static final String AD_TAG_URI_ELEMENT = "AdTagURI";
    private static final String TRACKING_EVENTS_ELEMENT = "TrackingEvents";
    private static final String TRACKING_ELEMENT = "Tracking";
    private static final String EXTENSIONS_ELEMENT = "Extensions";
    private static final String EXTENSION_ELEMENT = "Extension";

    // Common attributes.
    private static final String VERSION_ATTR = "version";

    // AdBreak attributes.
    private static final String TIME_OFFSET_ATTR = "timeOffset";
    private static final String BREAK_TYPE_ATTR = "breakType";
    private static final String BREAK_ID_ATTR = "breakId";

    // AdSource attributes.
    private static final String ID_ATTR = "id";
    private static final String ALLOW_MULTIPLE_ADS_ATTR = "allowMultipleAds";
    private static final String FOLLOW_REDIRECTS_ATTR = "followRedirects";

    // CustomAdData and AdTagUri attributes.
    private static final String TEMPLATE_TYPE_ATTR = "templateType";

    // TrackingEvents and Extension attributes.
    private static final String EVENT_ATTR = "event";
    private static final String TYPE_ATTR = "type";

    /**
     * The stream is closed in the finally block whether parsing succeeds, fails or returns null; a
     * null stream is passed to the parser unclosed.
     */
    public static VmapModels.Vmap getVmap(String vastUri) {
        InputStream inputStream = JalvilixNetwork.getInputStream(vastUri);
        try {
            return getVmap(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Namespace processing must be on for the namespace checks in require to match; the null
     * encoding lets the parser detect it, and nextTag moves past the prolog onto the root start
     * tag. Every exception is caught here, so callers only ever see a Vmap or null.
     */
    public static VmapModels.Vmap getVmap(InputStream inputStream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(inputStream, null);
            parser.nextTag();

            return parseVmap(parser);
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "Unable to parse the VMAP document: " + e);
        }
        return null;
    }

    private static VmapModels.Vmap parseVmap(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        AnvtLog.d(LOG_TAG, "Entering readVmap");
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, VMAP_ELEMENT);
        VmapModels.Vmap vmap = new VmapModels.Vmap();
        vmap.version = parser.getAttributeValue(null, VERSION_ATTR);
        // Only the exact string "1.0" is accepted; a missing version attribute is null, and equals
        // then throws NullPointerException, which getVmap turns into null.
        if (!vmap.version.equals("1.0"))
            throw new VastModels.VastException("Invalid VMAP version: " + vmap.version);
        // Child methods consume everything through their own end tag, so the first END_TAG this
        // loop sees is the one closing VMAP; text and other events are passed over by continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals(AD_BREAK_ELEMENT)) {
                // The parser reports the same depth on an element's start and end tags, so on
                // failure the loop below advances to the END_TAG at this depth, the AdBreak's own
                // closing tag. Example: VMAP is depth 1 and AdBreak depth 2, so an error inside
                // AdSource at depth 3 skips ahead to the AdBreak end tag at depth 2 and parsing
                // resumes with the next sibling.
                int depth = parser.getDepth();
                try {
                    vmap.adBreaks.add(parseAdBreak(parser));
                } catch (Exception e) {
                    AnvtLog.e(LOG_TAG, "Unable to parse AdBreak element: " + e);
                    while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth)
                        parser.next();
                }
            } else if (name.equals(EXTENSIONS_ELEMENT))
                vmap.extensions = parseExtensions(parser);
            else
                VastHelpers.skipElement(parser);
        }
        // Reached when every AdBreak was absent or failed; the exception makes getVmap return
        // null.
        if (vmap.adBreaks.isEmpty())
            throw new VastModels.VastException("No AdBreak elements were found in the VMAP document");
        return vmap;
    }

    private static VmapModels.AdBreak parseAdBreak(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        AnvtLog.d(LOG_TAG, "Entering readAdBreak");
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, AD_BREAK_ELEMENT);
        VmapModels.AdBreak adBreak = new VmapModels.AdBreak();
        // Attributes are read without a namespace, and a missing attribute leaves the field null.
        adBreak.timeOffset = parser.getAttributeValue(null, TIME_OFFSET_ATTR);
        adBreak.breakType = parser.getAttributeValue(null, BREAK_TYPE_ATTR);
        adBreak.breakId = parser.getAttributeValue(null, BREAK_ID_ATTR);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals(AD_SOURCE_ELEMENT))
                adBreak.adSource = parseAdSource(parser);
            else if (name.equals(TRACKING_EVENTS_ELEMENT))
                adBreak.trackingEvents = parseTrackingEvents(parser);
            else if (name.equals(EXTENSIONS_ELEMENT))
                adBreak.extensions = parseExtensions(parser);
            else
                VastHelpers.skipElement(parser);
        }
        return adBreak;
    }

    private static VmapModels.AdSource parseAdSource(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        AnvtLog.d(LOG_TAG, "Entering readAdSource");
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, AD_SOURCE_ELEMENT);
        VmapModels.AdSource adSource = new VmapModels.AdSource();
        adSource.id = parser.getAttributeValue(null, ID_ATTR);
        String allowMultipleAds = parser.getAttributeValue(null, ALLOW_MULTIPLE_ADS_ATTR);
        String followRedirects = parser.getAttributeValue(null, FOLLOW_REDIRECTS_ATTR);
        adSource.allowMultipleAds = VastHelpers.stringToBoolean(allowMultipleAds, false, true);
        adSource.followRedirects = VastHelpers.stringToBoolean(followRedirects, false, true);
        // VAST_FLAGS is passed only when followRedirects is true; otherwise the VAST parser
        // receives 0.
        int vastFlags = adSource.followRedirects ? VAST_FLAGS : 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals(VAST_AD_DATA_ELEMENT))
                adSource.vastAdData = parseVastAdData(parser, vastFlags, adSource.allowMultipleAds);
            else if (name.equals(CUSTOM_AD_DATA_ELEMENT))
                parseCustomAdData(parser, adSource);
            else if (name.equals(AD_TAG_URI_ELEMENT))
                parseAdTagUri(parser, adSource);
            else
                VastHelpers.skipElement(parser);
        }
        return adSource;
    }

    private static VastModels.Vast parseVastAdData(XmlPullParser parser, int vastFlags, boolean allowMultipleAds)
            throws XmlPullParserException, IOException, VastModels.VastException {
        // Wind to the start of the VAST element.
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, VAST_AD_DATA_ELEMENT);
        // nextTag skips whitespace and must land on a start tag, so VASTAdData must hold the VAST
        // element as its first and only child element.
        parser.nextTag();
        // A null namespace leaves the namespace unchecked, so the VAST root is accepted with or
        // without a namespace.
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        VastModels.Vast vast = VastParser.readVast(parser, vastFlags, allowMultipleAds);
        // VastParser must leave the parser on the VAST end tag; the next nextTag must then reach
        // the VASTAdData end tag, so any element after VAST fails this method.
        parser.require(XmlPullParser.END_TAG, null, "VAST");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, VMAP_NAMESPACE, VAST_AD_DATA_ELEMENT);
        return vast;
    }

    private static void parseCustomAdData(XmlPullParser parser, VmapModels.AdSource adSource)
            throws XmlPullParserException, IOException, VastModels.VastException {
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, CUSTOM_AD_DATA_ELEMENT);
        adSource.customAdDataTemplateType = parser.getAttributeValue(null, TEMPLATE_TYPE_ATTR);
        adSource.customAdData = VastHelpers.readText(parser);
        // Checks that readText left the parser on this element's own end tag, the position the
        // caller's loop expects.
        parser.require(XmlPullParser.END_TAG, VMAP_NAMESPACE, CUSTOM_AD_DATA_ELEMENT);
    }

    private static void parseAdTagUri(XmlPullParser parser, VmapModels.AdSource adSource)
            throws XmlPullParserException, IOException, VastModels.VastException {
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, AD_TAG_URI_ELEMENT);
        adSource.adTagUriTemplateType = parser.getAttributeValue(null, TEMPLATE_TYPE_ATTR);
        try {
            adSource.adTagUri = VastHelpers.readText(parser);
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "Unable to parse the VAST document: " + e);
            // A failure reading the URI text is logged and leaves adTagUri null instead of failing
            // the whole ad source.
            adSource.adTagUri = null;
        }
        parser.require(XmlPullParser.END_TAG, VMAP_NAMESPACE, AD_TAG_URI_ELEMENT);
    }

    private static List<VmapModels.TrackingEvent> parseTrackingEvents(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        AnvtLog.d(LOG_TAG, "Entering readTrackingEvents");
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, TRACKING_EVENTS_ELEMENT);
        List<VmapModels.TrackingEvent> trackingEvents = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals(TRACKING_ELEMENT))
                trackingEvents.add(parseTrackingEvent(parser));
            else
                VastHelpers.skipElement(parser);
        }
        return trackingEvents;
    }

    private static VmapModels.TrackingEvent parseTrackingEvent(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, TRACKING_ELEMENT);
        VmapModels.TrackingEvent trackingEvent = new VmapModels.TrackingEvent();
        String type = parser.getAttributeValue(null, EVENT_ATTR);
        // Passing true makes a missing or unknown event attribute throw; the exception rises
        // through parseTrackingEvents and parseAdBreak to the catch in parseVmap, which drops the
        // whole AdBreak.
        trackingEvent.type = VmapModels.TrackingType.parse(type, true);
        trackingEvent.value = VastHelpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, VMAP_NAMESPACE, TRACKING_ELEMENT);
        return trackingEvent;
    }

    private static List<VmapModels.Extension> parseExtensions(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        AnvtLog.d(LOG_TAG, "Entering readExtensions");
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, EXTENSIONS_ELEMENT);
        List<VmapModels.Extension> extensions = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals(EXTENSION_ELEMENT))
                extensions.add(parseExtension(parser));
            else
                VastHelpers.skipElement(parser);
        }
        return extensions;
    }

    private static VmapModels.Extension parseExtension(XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException {
        parser.require(XmlPullParser.START_TAG, VMAP_NAMESPACE, EXTENSION_ELEMENT);
        VmapModels.Extension extension = new VmapModels.Extension();
        // The type attribute is optional and stays null when absent; the content is then read up
        // to this element's end tag, which the require below checks.
        extension.type = parser.getAttributeValue(null, TYPE_ATTR);
        extension.value = VastHelpers.readInnerXmlAsText(parser);
        parser.require(XmlPullParser.END_TAG, VMAP_NAMESPACE, EXTENSION_ELEMENT);
        return extension;
    }
}
