/*
 * Turns a VAST XML document into the VastModels object tree by walking it with an Android
 * XmlPullParser; the document either comes from a URL or is given as a stream. Each reader is
 * entered on its element's start tag. The callers' loops of next() until END_TAG rely on every
 * child reader, including VastHelpers.skipElement, leaving the parser on that child's end tag. A
 * Wrapper ad fetches the URI it names through getVast(String), recursing with a depth budget, and
 * then merges its errors, impressions, extensions and creative tracking into each ad that comes
 * back. readVast finally splits the kept ads into a sequence-sorted pod and a buffet of
 * stand-alone ads; the class itself holds only constants.
 */
package com.jalvilix.androidsdk.util.vast;

import android.util.Xml;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class defines an XML pull parser that consumes VAST documents
 * and produces the POJO elements found in <code>VastModels.java</code>.
 */
public class VastParser {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - Public Data
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String VAST_TAG = "VAST";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - Private Data
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = "VastParser";

    // Element names.
    private static final String ERROR_ELEMENT = "Error";
    /**
     * The element names are compared with parser.getName() through case-sensitive equals, so a
     * child whose spelling or case differs falls through to the skip branch of its parent's loop.
     */
    private static final String AD_ELEMENT = "Ad";
    private static final String INLINE_ELEMENT = "InLine";
    private static final String WRAPPER_ELEMENT = "Wrapper";
    private static final String AD_SYSTEM_ELEMENT = "AdSystem";
    private static final String AD_TITLE_ELEMENT = "AdTitle";
    private static final String DESCRIPTION_ELEMENT = "Description";
    private static final String ADVERTISER_ELEMENT = "Advertiser";
    private static final String PRICING_ELEMENT = "Pricing";
    private static final String SURVEY_ELEMENT = "Survey";
    private static final String IMPRESSION_ELEMENT = "Impression";
    private static final String CREATIVES_ELEMENT = "Creatives";
    private static final String CREATIVE_ELEMENT = "Creative";
    private static final String CREATIVE_EXTENSIONS_ELEMENT = "CreativeExtensions";
    private static final String CREATIVE_EXTENSION_ELEMENT = "CreativeExtension";
    private static final String LINEAR_ELEMENT = "Linear";
    private static final String AD_PARAMETERS_ELEMENT = "AdParameters";
    private static final String DURATION_ELEMENT = "Duration";
    private static final String MEDIA_FILES_ELEMENT = "MediaFiles";
    private static final String MEDIA_FILE_ELEMENT = "MediaFile";
    private static final String TRACKING_EVENTS_ELEMENT = "TrackingEvents";
    private static final String TRACKING_ELEMENT = "Tracking";
    private static final String VIDEO_CLICKS_ELEMENT = "VideoClicks";
    private static final String CLICK_THROUGH_ELEMENT = "ClickThrough";
    private static final String CLICK_TRACKING_ELEMENT = "ClickTracking";
    private static final String CUSTOM_CLICK_ELEMENT = "CustomClick";
    private static final String ICONS_ELEMENT = "Icons";
    private static final String ICON_ELEMENT = "Icon";
    private static final String STATIC_RESOURCE_ELEMENT = "StaticResource";
    private static final String IFRAME_RESOURCE_ELEMENT = "IFrameResource";
    private static final String HTML_RESOURCE_ELEMENT = "HTMLResource";
    private static final String ICON_CLICKS_ELEMENT = "IconClicks";
    private static final String ICON_CLICK_THROUGH_ELEMENT = "IconClickThrough";
    private static final String ICON_CLICK_TRACKING_ELEMENT = "IconClickTracking";
    private static final String ICON_VIEW_TRACKING_ELEMENT = "IconViewTracking";
    private static final String COMPANION_ADS_ELEMENT = "CompanionAds";
    private static final String COMPANION_ELEMENT = "Companion";
    private static final String NON_LINEAR_ADS_ELEMENT = "NonLinearAds";
    private static final String EXTENSIONS_ELEMENT = "Extensions";
    private static final String EXTENSION_ELEMENT = "Extension";
    private static final String VAST_AD_TAG_URI_ELEMENT = "VASTAdTagURI";

    // Attributes.
    private static final String VERSION_ATTR = "version";
    /**
     * Attribute names are looked up with getAttributeValue(null, name) while the parser sits on a
     * start tag; an absent attribute yields null, which the VastHelpers converters and the model
     * parse methods then receive.
     */
    private static final String ID_ATTR = "id";
    private static final String SEQUENCE_ATTR = "sequence";
    private static final String MODEL_ATTR = "model";
    private static final String CURRENCY_ATTR = "currency";
    private static final String AD_ID_ATTR = "adID";
    private static final String API_FRAMEWORK_ATTR = "apiFramework";
    private static final String SKIP_OFFSET_ATTR = "skipoffset";
    private static final String XML_ENCODED_ATTR = "xmlEncoded";
    private static final String DELIVERY_ATTR = "delivery";
    private static final String TYPE_ATTR = "type";
    private static final String BITRATE_ATTR = "bitrate";
    private static final String MIN_BITRATE_ATTR = "minBitrate";
    private static final String MAX_BITRATE_ATTR = "maxBitrate";
    private static final String WIDTH_ATTR = "width";
    private static final String HEIGHT_ATTR = "height";
    private static final String SCALABLE_ATTR = "scalable";
    private static final String MAINTAIN_ASPECT_RATIO_ATTR = "maintainAspectRatio";
    private static final String CODEC_ATTR = "codec";
    private static final String EVENT_ATTR = "event";
    private static final String PROGRAM_ATTR = "program";
    private static final String X_POSITION_ATTR = "xPosition";
    private static final String Y_POSITION_ATTR = "yPosition";
    private static final String DURATION_ATTR = "duration";
    private static final String OFFSET_ATTR = "offset";
    private static final String CREATIVE_TYPE_ATTR = "creativeType";
    private static final String FOLLOW_ADDITIONAL_WRAPPERS_ATTR = "followAdditionalWrappers";
    private static final String ALLOW_MULTIPLE_ADS_ATTR = "allowMultipleAds";
    private static final String FALLBACK_ON_NO_AD_ATTR = "fallbackOnNoAd";
    /**
     * Although it sits among the attribute names, this constant is matched against element names
     * in readCompanion and required on the start and end tags in readCompanionClickThrough.
     */
    private static final String COMPANION_CLICK_THROUGH_ELEMENT = "CompanionClickThrough";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - Public Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a fully-parsed Vast model object after doing an HTTP GET on a given VAST document URI.
     *
     * @param videoAdTagUrl      A properly-formed VAST document URI.
     * @param followWrapperDepth The maximum number of redirects that the parser should follow.
     */
    public static VastModels.Vast getVast (String videoAdTagUrl, int followWrapperDepth, boolean allowMultipleAds)
    {
        // Generate a valid URI from the string.
        videoAdTagUrl = JalvilixNetwork.encodeURI (videoAdTagUrl);

        // The document body arrives as one String. A null result stops here with null, which
        // followVastAdTagUri treats as a redirect that produced no ads.
        String result = JalvilixAsyncUtil.asyncWget (videoAdTagUrl, 2000,
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/600.1.17 (KHTML, like Gecko) Version/7.1 Safari/537.85.10");
        if (result == null) {
            AnvtLog.e (LOG_TAG, "Unable get vast string from: " + videoAdTagUrl);
            return null;
        }

        ByteArrayInputStream byteArrayInputStream = null;
        try {
            // The String is turned back into UTF-8 bytes so the pull parser can read it as a
            // stream; getVast(InputStream) passes null as the encoding to setInput, which lets the
            // parser detect the encoding itself.
            byteArrayInputStream = new ByteArrayInputStream (result.getBytes ("UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // followVastAdTagUri calls this overload for every Wrapper redirect that is followed. The
        // nested document is fetched and fully parsed, with its own wrapper merging, before the
        // outer parse continues.
        return VastParser.getVast (byteArrayInputStream, followWrapperDepth, allowMultipleAds);
    }

    /**
     * Return a fully-parsed Vast model object after parsing the XML stream provided.
     *
     * @param stream             An input stream.
     * @param followWrapperDepth The maximum number of <Wrapper/> redirects that the parser should follow.
     * @return The fully-parsed Vast model object, or null if the document could not be parsed.
     */
    public static VastModels.Vast getVast (InputStream stream, int followWrapperDepth, boolean allowMultipleAds)
    {
        VastModels.Vast vast;

        try {
            // A new parser is made for each call, so a recursive parse started by
            // followVastAdTagUri cannot move the outer parser's position.
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names are reported exactly as written, so
            // only unprefixed markup matches the plain element and attribute names used here.
            parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput (stream, null);
            // nextTag moves past the prolog and any whitespace onto the root's start tag; readVast
            // then requires that tag to be VAST, and an XmlPullParserException from either step
            // lands in the catch below.
            parser.nextTag();
            vast = readVast (parser, followWrapperDepth, allowMultipleAds);
        }
        catch (Exception exception) {
            // Any Exception, including the VastException readVast throws when no ad is kept,
            // collapses into a null return, so callers see the same null for a malformed document
            // and for one without usable ads.
            AnvtLog.e (LOG_TAG, "Unable to parse the VAST document: " + exception);
            return null;
        }

        return vast;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: - Private Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static VastModels.Vast readVast (XmlPullParser parser, int followWrapperDepth, boolean allowMultipleAds)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        VastModels.Vast vast;

        // The root must be VAST and must carry a version attribute. These checks sit outside the
        // per-Ad try, so anything they throw ends the whole parse instead of dropping one ad.
        parser.require (XmlPullParser.START_TAG, null, VAST_TAG);
        vast = new VastModels.Vast();
        vast.version = parser.getAttributeValue (null, VERSION_ATTR);
        VastHelpers.requireString (vast.version);
        // A LinkedList keeps the kept ads in document order, which distributeAds preserves for
        // adBuffet.
        List<VastModels.Ad> ads = new LinkedList<VastModels.Ad>();

        // The loop stops on the first END_TAG it meets at this level. Because each handled child
        // is consumed through its own end tag, that END_TAG is the closing VAST tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other events between children are passed over; only start tags
            // are dispatched below.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // A root-level Error is stored on the Vast itself; when several appear, each one read
            // overwrites the previous value.
            if (name.equals (ERROR_ELEMENT)) {
                vast.error = readErrorElement (parser);
            }
            else if (name.equals (AD_ELEMENT)) {
                // The depth is captured while the parser is on the Ad start tag. XmlPullParser
                // reports the same depth for an element's start and end tags, so the recovery loop
                // in the catch can tell this Ad's own end tag apart from the end tags of nested
                // elements.
                int adDepth = parser.getDepth ();
                try {
                    if (allowMultipleAds) {
                        // In this mode every ad returned for the element is kept, including the
                        // several ads a Wrapper can expand into.
                        List<VastModels.Ad> ad = readAdElement (parser, followWrapperDepth);
                        ads.addAll (ad);
                    }
                    else {
                        // Only Ad elements met while nothing has been kept yet are parsed; once
                        // one ad is kept, every later Ad element is skipped whole.
                        if (ads.isEmpty()) {
                            List<VastModels.Ad> ad = readAdElement (parser, followWrapperDepth);
                            // Keep only the first ad that is not part of an ad pod.
                            if (ad != null) {
                                // Example: a Wrapper that resolves to ads with sequences 1, 2 and
                                // 0 keeps only the third, which later lands in adBuffet. If every
                                // returned ad has a positive sequence, nothing is kept, ads stays
                                // empty, and the next Ad element gets parsed instead.
                                for (VastModels.Ad candidate : ad) {
                                    if (candidate.sequence <= 0) {
                                        ads.add (candidate);
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Skipped Ad elements are still consumed up to their end tag so the
                            // root loop stays aligned on the next sibling.
                            VastHelpers.skipElement (parser);
                        }
                    }
                }
                catch (Exception exception) {
                    // A failure inside one Ad drops only that Ad, for example a VastException from
                    // readInlineAd or a NumberFormatException from readCompanion, and the root
                    // loop goes on with the next sibling.
                    AnvtLog.e (LOG_TAG, "Unable to parse Ad element: " + exception);
                    exception.printStackTrace();
                    // Move on to this Ad's end tag, so the next Ad is read from its start.
                    while (parser.getEventType () != XmlPullParser.END_TAG || parser.getDepth () != adDepth) {
                        // When the parser already stands on the Ad end tag the loop body never
                        // runs. Otherwise it advances through nested events, and if next() throws
                        // on broken markup, that exception leaves readVast and getVast returns
                        // null.
                        parser.next ();
                    }
                }
            }
            else {
                // Any root child other than Error and Ad is skipped.
                VastHelpers.skipElement (parser);
            }
        }

        // We may find some null pointers in the list, purge them.
        ads.removeAll (Collections.singleton (null));

        // Reached when no Ad element produced a kept ad; getVast(InputStream) turns this exception
        // into a null result.
        if (ads.isEmpty()) {
            throw new VastModels.VastException ("No Ad elements were found in the VAST document");
        }

        // Figure out which ads are stand-alone (adBuffet) and which belong to the ad pod (adPod).
        distributeAds (ads, vast);

        return vast;
    }

    /**
     * Example: kept ads with sequences 0, 2, 1 and 0 give adBuffet [first, fourth] in document
     * order and, before sorting, adPod [sequence 2, sequence 1]. adPod stays null when no ad has a
     * positive sequence, so readers must check it for null, as followVastAdTagUri does.
     */
    private static void distributeAds (List<VastModels.Ad> ads, VastModels.Vast vast)
    {
        for (VastModels.Ad ad : ads) {
            // Ads with a positive sequence belong to the ad pod.
            if (ad.sequence > 0) {
                if (vast.adPod == null) {
                    vast.adPod = new LinkedList<VastModels.Ad>();
                }
                vast.adPod.add (ad);
            }
            else {
                // Ads with a sequence of zero or less, including ads whose Ad element had no
                // sequence attribute, go to adBuffet in the order they were kept.
                vast.adBuffet.add (ad);
            }
        }

        // Make sure that the ads in the adPod are in sequence order.
        if (vast.adPod != null) {
            // Collections.sort uses Ad's natural ordering, so Ad must be Comparable. The sort is
            // stable, so pod ads that compare equal keep their document order.
            Collections.sort (vast.adPod);
        }
    }

    /**
     * One reader serves the root, InLine and Wrapper levels: the root overwrites a single field
     * with the result, while ads append it to their errors list.
     */
    private static String readErrorElement (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ERROR_ELEMENT);
        String error = VastHelpers.readText (parser);
        AnvtLog.e (LOG_TAG, "Error: " + error);
        // If the parser is not on the closing Error tag after the text is read, require throws
        // XmlPullParserException, which drops the enclosing Ad or, at root level, fails the parse.
        parser.require (XmlPullParser.END_TAG, null, ERROR_ELEMENT);

        // Give callers a chance to handle the error.
        return error;
    }

    private static List<VastModels.Ad> readAdElement (XmlPullParser parser, int followWrapperDepth)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Ad attributes are read now, because getAttributeValue only answers while the parser is
        // on this start tag.
        parser.require (XmlPullParser.START_TAG, null, AD_ELEMENT);
        String adId = parser.getAttributeValue (null, ID_ATTR);
        // stringToInt receives 0 as its last argument. A sequence of zero or less makes the ad
        // stand-alone in readVast and distributeAds, and a positive one puts it in the pod.
        int sequence = VastHelpers.stringToInt (parser.getAttributeValue (null, SEQUENCE_ATTR), false, 0);
        // ads stays null when the Ad has neither an InLine nor a Wrapper child, or when a Wrapper
        // yields nothing.
        List<VastModels.Ad> ads = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // If an Ad has more than one InLine or Wrapper child, each one replaces ads, so only
            // the last one counts.
            if (name.equals (INLINE_ELEMENT)) {
                ads = new LinkedList<VastModels.Ad>();
                ads.add (readInlineAd (parser));
            }
            else if (name.equals (WRAPPER_ELEMENT)) {
                // A Wrapper can expand into any number of ads from the fetched document, or into
                // null when the redirect is not followed or fails.
                ads = readWrapper (parser, followWrapperDepth);
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }
        // The Ad element's id and sequence are copied onto a single resulting ad only. Example: an
        // InLine ad, or a Wrapper resolving to one ad, takes this element's values, overwriting
        // any sequence set in the fetched document. A Wrapper resolving to three ads leaves each
        // of them with its own id and sequence.
        if (ads != null && ads.size() == 1) {
            VastModels.Ad ad = ads.get (0);
            ad.id = adId;
            ad.sequence = sequence;
        }
        return ads;
    }

    private static VastModels.Ad readInlineAd (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Children may come in any order. Single-valued children such as AdSystem, AdTitle or
        // Pricing overwrite on repetition, while Error and Impression accumulate into lists.
        parser.require (XmlPullParser.START_TAG, null, INLINE_ELEMENT);
        VastModels.Ad ad = new VastModels.Ad();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (AD_SYSTEM_ELEMENT)) {
                // AdSystem version and text are captured together in one model object.
                ad.adSystem = readAdSystem (parser);
            }
            else if (name.equals (AD_TITLE_ELEMENT)) {
                ad.adTitle = readAdTitle (parser);
            }
            else if (name.equals (DESCRIPTION_ELEMENT)) {
                ad.description = readDescription (parser);
            }
            else if (name.equals (ADVERTISER_ELEMENT)) {
                ad.advertiser = readAdvertiser (parser);
            }
            else if (name.equals (PRICING_ELEMENT)) {
                ad.pricing = readPricing (parser);
            }
            else if (name.equals (SURVEY_ELEMENT)) {
                ad.survey = readSurvey (parser);
            }
            else if (name.equals (ERROR_ELEMENT)) {
                // Every InLine-level Error is appended, and wrapper errors are appended after
                // these when the ad came through a Wrapper.
                ad.errors.add (readErrorElement (parser));

            }
            else if (name.equals (IMPRESSION_ELEMENT)) {
                // Each Impression element becomes one entry; wrapper impressions are appended
                // later by mergeWrapperIntoAd.
                ad.impressions.add (readImpression (parser));
            }
            else if (name.equals (CREATIVES_ELEMENT)) {
                // The true flag applies the inline rules: readCreatives throws when no Creative
                // survives, readMediaFiles throws on an empty MediaFiles, and Linear creatives
                // need a duration and media.
                ad.creatives = readCreatives (parser, true);

            }
            else if (name.equals (EXTENSIONS_ELEMENT)) {
                ad.extensions = readExtensions (parser);
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }
        // Checked after the loop so that the order of the children does not matter. The
        // VastException reaches readVast's per-Ad catch and drops this Ad.
        if (ad.creatives.isEmpty ()) {
            throw new VastModels.VastException ("An InLine element is missing a required child element");
        }

        return ad;
    }

    private static VastModels.AdSystem readAdSystem (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // The version attribute is read before readText because attribute access only works on the
        // start tag; it is null when absent.
        parser.require (XmlPullParser.START_TAG, null, AD_SYSTEM_ELEMENT);
        VastModels.AdSystem adSystem = new VastModels.AdSystem();
        adSystem.version = parser.getAttributeValue (null, VERSION_ATTR);
        adSystem.value = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, AD_SYSTEM_ELEMENT);

        return adSystem;
    }

    private static String readAdTitle (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, AD_TITLE_ELEMENT);
        String adTitle = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, AD_TITLE_ELEMENT);

        return adTitle;
    }

    private static String readDescription (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Same start-tag, text, end-tag pattern as the other single-text readers; the returned
        // text is stored unchanged on the ad.
        parser.require (XmlPullParser.START_TAG, null, DESCRIPTION_ELEMENT);
        String adDescription = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, DESCRIPTION_ELEMENT);

        return adDescription;
    }

    private static String readAdvertiser (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ADVERTISER_ELEMENT);
        String adAdvertiser = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, ADVERTISER_ELEMENT);

        return adAdvertiser;
    }

    private static VastModels.Pricing readPricing (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, PRICING_ELEMENT);
        VastModels.Pricing pricing = new VastModels.Pricing();
        // Both attributes are taken while on the start tag. currency is only checked by
        // requireString after the text has been read, because by then the parser has left the
        // start tag.
        pricing.model = VastModels.PricingModel.parse (parser.getAttributeValue (null, MODEL_ATTR), false);
        pricing.currency = parser.getAttributeValue (null, CURRENCY_ATTR);
        // The element text goes through VastHelpers.stringToDouble to fill pricing.value.
        pricing.value = VastHelpers.stringToDouble (VastHelpers.readText (parser), false);
        // If requireString throws, the exception travels out through readInlineAd and
        // readAdElement, and readVast's catch drops the whole Ad.
        VastHelpers.requireString (pricing.currency);
        parser.require (XmlPullParser.END_TAG, null, PRICING_ELEMENT);

        return pricing;
    }

    private static String readSurvey (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, SURVEY_ELEMENT);
        String adSurvey = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, SURVEY_ELEMENT);

        return adSurvey;
    }

    private static String readImpression (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Reused by readInlineAd and readWrapper; each call consumes exactly one Impression
        // element.
        parser.require (XmlPullParser.START_TAG, null, IMPRESSION_ELEMENT);
        String adImpression = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, IMPRESSION_ELEMENT);

        return adImpression;
    }

    private static List<VastModels.Creative> readCreatives (XmlPullParser parser, boolean isInline)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // isInline selects the strictness: a Wrapper's Creatives may be empty, since wrapper
        // creatives are only used for merging, while an InLine's must keep at least one Creative.
        parser.require (XmlPullParser.START_TAG, null, CREATIVES_ELEMENT);
        List<VastModels.Creative> creatives = new LinkedList<VastModels.Creative>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (CREATIVE_ELEMENT)) {
                VastModels.Creative creative = readCreative (parser, isInline);
                // readCreative returns null for a Creative with no Linear, CompanionAds or
                // NonLinearAds child, or for an inline Linear missing a valid duration or media.
                // Such creatives are dropped here, which can leave the list empty and trigger the
                // exception below.
                if (creative != null) {
                    creatives.add (creative);
                }
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }
        if (creatives.isEmpty () && isInline) {
            throw new VastModels.VastException ("The Creatives element has no child Creative elements");
        }

        return creatives;
    }

    private static VastModels.Creative readCreative (XmlPullParser parser, boolean isInline)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // All four attributes are captured before the loop, because the parser leaves the start
        // tag on the first next().
        parser.require (XmlPullParser.START_TAG, null, CREATIVE_ELEMENT);
        String adId = parser.getAttributeValue (null, AD_ID_ATTR);
        String id = parser.getAttributeValue (null, ID_ATTR);
        String strSequence = parser.getAttributeValue (null, SEQUENCE_ATTR);
        String apiFramework = parser.getAttributeValue (null, API_FRAMEWORK_ATTR);
        // stringToInt receives 0 as its last argument; the result is later copied onto whichever
        // creative model is built.
        int sequence = VastHelpers.stringToInt (strSequence, false, 0);
        VastModels.Creative creative = null;
        List<Object> creativeExtensions = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // If a Creative holds more than one of Linear, CompanionAds and NonLinearAds, each
            // replaces creative, so the last one read is kept.
            if (name.equals (CREATIVE_EXTENSIONS_ELEMENT)) {
                creativeExtensions = readCreativeExtensions (parser);
            }
            else if (name.equals (LINEAR_ELEMENT)) {
                creative = readLinearCreative (parser, isInline);
            }
            else if (name.equals (COMPANION_ADS_ELEMENT)) {
                creative = readCompanionAds (parser, isInline);
            }
            else if (name.equals (NON_LINEAR_ADS_ELEMENT)) {
                creative = readNonLinearAds (parser, isInline);
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

        // Creatives without a usable creative element are dropped.
        if (creative == null) {
            return null;
        }

        // CreativeExtensions is read wherever it appears in the Creative, before or after the
        // Linear. Only a linear creative stores it; for the other kinds the list is discarded.
        if (creativeExtensions != null && creative instanceof VastModels.LinearCreative) {
            ((VastModels.LinearCreative) creative).extensions = creativeExtensions;
        }

        // The Creative element's attributes are copied onto the built model here, because
        // readLinearCreative, readCompanionAds and readNonLinearAds never set them; mergeCreative
        // may later replace id and adId with wrapper values.
        creative.id = id;
        creative.sequence = sequence;
        creative.adId = adId;
        creative.apiFramework = apiFramework;

        return creative;
    }

    private static List<Object> readCreativeExtensions (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {

        // Every CreativeExtension child becomes one entry in document order; other children are
        // skipped.
        parser.require (XmlPullParser.START_TAG, null, CREATIVE_EXTENSIONS_ELEMENT);
        List<Object> extensions = new LinkedList<Object>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (CREATIVE_EXTENSION_ELEMENT)) {
                Object extension = readCreativeExtension (parser);
                extensions.add (extension);
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }

        return extensions;
    }

    private static Object readCreativeExtension (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // The object returned for the body is stored as-is, without any attribute, unlike
        // readExtension, which also records the type attribute.
        parser.require (XmlPullParser.START_TAG, null, CREATIVE_EXTENSION_ELEMENT);

        // Get the inner XML as a text document.
        Object createExtension = VastHelpers.readInnerXmlAsText (parser);
        parser.require (XmlPullParser.END_TAG, null, CREATIVE_EXTENSION_ELEMENT);

        return createExtension;
    }

    private static VastModels.LinearCreative readLinearCreative (XmlPullParser parser, boolean isInline)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, LINEAR_ELEMENT);

        VastModels.LinearCreative linearCreative = new VastModels.LinearCreative();
        // skipoffset is read on the start tag and handed to FlexibleOffset.parse with false; an
        // absent attribute reaches parse as null.
        linearCreative.skipOffset = VastModels.FlexibleOffset.parse (parser.getAttributeValue (null, SKIP_OFFSET_ATTR), false);

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (AD_PARAMETERS_ELEMENT)) {
                // AdParameters text is decoded there when its xmlEncoded attribute converts to
                // true.
                linearCreative.adParameters = readAdParameters (parser);
            }
            else if (name.equals (DURATION_ELEMENT)) {
                linearCreative.duration = readDuration (parser);
            }
            else if (name.equals (MEDIA_FILES_ELEMENT)) {
                // With isInline true, readMediaFiles throws on an empty MediaFiles element, and
                // the exception escapes readCreative; inside a Wrapper an empty list is accepted.
                linearCreative.mediaFiles = readMediaFiles (parser, isInline);
            }
            else if (name.equals (TRACKING_EVENTS_ELEMENT)) {
                linearCreative.trackingEvents = readTrackingEvents (parser);
            }
            else if (name.equals (VIDEO_CLICKS_ELEMENT)) {
                // The creative is handed over so the click readers can fill clickThrough,
                // clickTracking and customClicks on it directly.
                readVideoClicks (parser, linearCreative);
            }
            else if (name.equals (ICONS_ELEMENT)) {
                // For Icons the flag never causes a failure; an empty list is returned either way.
                linearCreative.icons = readIcons (parser, isInline);
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }
        // An inline linear creative needs a duration and at least one media file.
        if (!(!isInline || (linearCreative.duration >= 0 && !linearCreative.mediaFiles.isEmpty ()))) {
            // The null return makes readCreative drop this Creative. Example: an inline Linear
            // with a Duration but no MediaFiles child is dropped, while the same Linear inside a
            // Wrapper is kept because isInline is false.
            return null;
        }

        return linearCreative;
    }

    private static String readAdParameters (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, AD_PARAMETERS_ELEMENT);
        // xmlEncoded is read on the start tag; decoding happens only when stringToBoolean, called
        // with false as its last two arguments, reports true.
        String strXmlEncoded = parser.getAttributeValue (null, XML_ENCODED_ATTR);
        String parameters = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, AD_PARAMETERS_ELEMENT);
        if (VastHelpers.stringToBoolean (strXmlEncoded, false, false)) {
            // Decoding runs after the end tag is confirmed, so the parser position no longer
            // matters for this step.
            parameters = VastHelpers.xmlDecode (parameters);
        }

        return parameters;
    }

    private static long readDuration (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, DURATION_ELEMENT);
        String text = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, DURATION_ELEMENT);
        // The text is converted only after the end tag is confirmed, with true passed, while
        // readIcon passes false and 0L for its times. readLinearCreative compares the result with
        // zero, so a negative result invalidates an inline Linear.
        long adDuration = VastHelpers.timeStringToLong (text, true);

        return adDuration;
    }

    private static List<VastModels.MediaFile> readMediaFiles (XmlPullParser parser, boolean required)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, MEDIA_FILES_ELEMENT);
        List<VastModels.MediaFile> mediaFiles = new LinkedList<VastModels.MediaFile>();

        while (parser.next() != XmlPullParser.END_TAG) {
            // Only start tags are inspected; the nested check has the same effect as the continue
            // used in the sibling loops.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if (name.equals (MEDIA_FILE_ELEMENT)) {
                    mediaFiles.add (readMediaFile (parser));
                }
                else {
                    VastHelpers.skipElement (parser);
                }
            }
        }
        // required is the inline flag. The exception escapes readLinearCreative, readCreative and
        // readCreatives up to readVast's per-Ad catch, so it drops the whole Ad, not just the
        // creative.
        if (required && mediaFiles.isEmpty ()) {
            throw new VastModels.VastException ("A MediaFiles element has no MediaFile child element");
        }

        return mediaFiles;
    }

    private static VastModels.MediaFile readMediaFile (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, MEDIA_FILE_ELEMENT);
        // Every attribute is pulled off the start tag before readText moves the parser, and the
        // conversions run only afterwards.
        String id = parser.getAttributeValue (null, ID_ATTR);
        String deliveryString = parser.getAttributeValue (null, DELIVERY_ATTR);
        String mimeType = parser.getAttributeValue (null, TYPE_ATTR);
        String strBitrate = parser.getAttributeValue (null, BITRATE_ATTR);
        String strMinBitrate = parser.getAttributeValue (null, MIN_BITRATE_ATTR);
        String strMaxBitrate = parser.getAttributeValue (null, MAX_BITRATE_ATTR);
        String strWidth = parser.getAttributeValue (null, WIDTH_ATTR);
        String strHeight = parser.getAttributeValue (null, HEIGHT_ATTR);
        String strScalable = parser.getAttributeValue (null, SCALABLE_ATTR);
        String strMaintainAspectRatio = parser.getAttributeValue (null, MAINTAIN_ASPECT_RATIO_ATTR);
        String codec = parser.getAttributeValue (null, CODEC_ATTR);
        String apiFramework = parser.getAttributeValue (null, API_FRAMEWORK_ATTR);
        String url = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, MEDIA_FILE_ELEMENT);
        // The bitrate conversions receive 0L as their last argument, width and height go through
        // the two-argument stringToInt, and the two boolean flags differ in their last argument:
        // false for scalable, true for maintainAspectRatio.
        VastModels.MediaFileDelivery delivery = VastModels.MediaFileDelivery.parse (deliveryString, false);
        long bitrate = VastHelpers.stringToLong (strBitrate, false, 0L);
        long minBitrate = VastHelpers.stringToLong (strMinBitrate, false, 0L);
        long maxBitrate = VastHelpers.stringToLong (strMaxBitrate, false, 0L);
        int width = VastHelpers.stringToInt (strWidth, false);
        int height = VastHelpers.stringToInt (strHeight, false);
        boolean scalable = VastHelpers.stringToBoolean (strScalable, false, false);
        boolean maintainAspectRatio = VastHelpers.stringToBoolean (strMaintainAspectRatio, false, true);

        VastModels.MediaFile mediaFile = new VastModels.MediaFile();
        mediaFile.id = id;
        mediaFile.delivery = delivery;
        mediaFile.type = mimeType;
        mediaFile.bitrate = bitrate;
        mediaFile.minBitrate = minBitrate;
        mediaFile.maxBitrate = maxBitrate;
        mediaFile.width = width;
        mediaFile.height = height;
        mediaFile.scalable = scalable;
        mediaFile.maintainAspectRatio = maintainAspectRatio;
        mediaFile.codec = codec;
        mediaFile.apiFramework = apiFramework;
        // The MediaFile element's text becomes url.
        mediaFile.url = url;

        return mediaFile;
    }

    private static List<VastModels.TrackingEvent> readTrackingEvents (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Each Tracking child becomes one entry in document order; wrapper tracking is appended
        // later in mergeCreative.
        parser.require (XmlPullParser.START_TAG, null, TRACKING_EVENTS_ELEMENT);
        List<VastModels.TrackingEvent> trackingEvents = new LinkedList<VastModels.TrackingEvent>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (TRACKING_ELEMENT)) {
                trackingEvents.add (readTrackingEvent (parser));
            }
            else {
                VastHelpers.skipElement (parser);
            }

        }

        return trackingEvents;
    }

    private static VastModels.TrackingEvent readTrackingEvent (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, TRACKING_ELEMENT);
        // event is captured on the start tag together with offset, before readText advances the
        // parser.
        String event = parser.getAttributeValue (null, EVENT_ATTR);
        // Attributes are only available while the parser is on the start tag.
        String offset = parser.getAttributeValue (null, OFFSET_ATTR);
        String value = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, TRACKING_ELEMENT);

        VastModels.TrackingEvent trackingEvent = new VastModels.TrackingEvent();
        trackingEvent.type = event;
        trackingEvent.value = value;
        // Only progress events, matched case-insensitively, get an offset. For any other event the
        // offset attribute is ignored and offset keeps the model's initial value.
        if (trackingEvent.type.equalsIgnoreCase ("progress")) {
            trackingEvent.offset = VastModels.FlexibleOffset.parse (offset, false);
        }

        return trackingEvent;
    }

    private static void readVideoClicks (XmlPullParser parser, VastModels.LinearCreative linearCreative)
            throws IOException, XmlPullParserException, VastModels.VastException
    {
        // Results go straight onto the given creative: ClickThrough overwrites, so the last one
        // wins, while ClickTracking and CustomClick append.
        parser.require (XmlPullParser.START_TAG, null, VIDEO_CLICKS_ELEMENT);

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (CLICK_THROUGH_ELEMENT)) {
                linearCreative.clickThrough = readClickThrough (parser);
            }
            else if (name.equals (CLICK_TRACKING_ELEMENT)) {
                linearCreative.clickTracking.add (readClickTracking (parser));
            }
            else if (name.equals (CUSTOM_CLICK_ELEMENT)) {
                linearCreative.customClicks.add (readCustomClick (parser));
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }
    }

    private static String readClickThrough (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, CLICK_THROUGH_ELEMENT);
        String clickThrough = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, CLICK_THROUGH_ELEMENT);

        return clickThrough;
    }

    private static String readCompanionClickThrough (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Called only from readCompanion; the text becomes the companion's clickThrough.
        parser.require (XmlPullParser.START_TAG, null, COMPANION_CLICK_THROUGH_ELEMENT);
        String companionClickThrough = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, COMPANION_CLICK_THROUGH_ELEMENT);

        return companionClickThrough;
    }

    private static String readClickTracking (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Each ClickTracking element becomes one entry in the creative's list.
        parser.require (XmlPullParser.START_TAG, null, CLICK_TRACKING_ELEMENT);
        String clickTracking = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, CLICK_TRACKING_ELEMENT);

        return clickTracking;
    }

    private static String readCustomClick (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, CUSTOM_CLICK_ELEMENT);
        String customClick = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, CUSTOM_CLICK_ELEMENT);

        return customClick;
    }

    private static List<VastModels.Icon> readIcons (XmlPullParser parser, boolean required)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Each Icon child becomes one entry; mergeLinearIcons later matches them against wrapper
        // icons by program.
        parser.require (XmlPullParser.START_TAG, null, ICONS_ELEMENT);
        List<VastModels.Icon> icons = new LinkedList<VastModels.Icon>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (ICON_ELEMENT)) {
                icons.add (readIcon (parser));
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }
        // required only decides whether an empty list is reported; nothing is thrown.
        if (required && icons.isEmpty ()) {
            // Only logged; an empty Icons element is not fatal.
            AnvtLog.e (LOG_TAG, "An Icons element has no Icon child element");
        }

        return icons;
    }

    private static VastModels.Icon readIcon (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ICON_ELEMENT);
        // All attributes are captured before the child loop moves the parser off the start tag.
        String program = parser.getAttributeValue (null, PROGRAM_ATTR);
        String strWidth = parser.getAttributeValue (null, WIDTH_ATTR);
        String strHeight = parser.getAttributeValue (null, HEIGHT_ATTR);
        String xPosition = parser.getAttributeValue (null, X_POSITION_ATTR);
        String yPosition = parser.getAttributeValue (null, Y_POSITION_ATTR);
        String strDuration = parser.getAttributeValue (null, DURATION_ATTR);
        String offset = parser.getAttributeValue (null, OFFSET_ATTR);
        String apiFramework = parser.getAttributeValue (null, API_FRAMEWORK_ATTR);

        VastModels.Icon icon = new VastModels.Icon();
        icon.program = program;
        icon.width = VastHelpers.stringToInt (strWidth, false);
        icon.height = VastHelpers.stringToInt (strHeight, false);
        icon.xPosition = xPosition;
        icon.yPosition = yPosition;
        // Icon duration and offset are converted as time strings with false and 0L, unlike
        // readDuration, which passes true.
        icon.duration = VastHelpers.timeStringToLong (strDuration, false, 0L);
        icon.offset = VastHelpers.timeStringToLong (offset, false, 0L);
        icon.apiFramework = apiFramework;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Only one resource is kept: if an Icon lists several of StaticResource,
            // IFrameResource and HTMLResource, the last one read replaces the others.
            if (name.equals (STATIC_RESOURCE_ELEMENT)) {
                icon.resource = readStaticResource (parser);
            }
            else if (name.equals (IFRAME_RESOURCE_ELEMENT)) {
                icon.resource = readIFrameResource (parser);
            }
            else if (name.equals (HTML_RESOURCE_ELEMENT)) {
                icon.resource = readHtmlResource (parser);
            }
            else if (name.equals (ICON_CLICKS_ELEMENT)) {
                readIconClicks (parser, icon);
            }
            else if (name.equals (ICON_VIEW_TRACKING_ELEMENT)) {
                // Every IconViewTracking element is appended to the icon's list.
                icon.viewTracking.add (readIconViewTracking (parser));
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

        return icon;
    }

    private static VastModels.StaticResource readStaticResource (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, STATIC_RESOURCE_ELEMENT);
        VastModels.StaticResource staticResource = new VastModels.StaticResource();
        // creativeType is read before readText, while the parser is still on the start tag; the
        // element text becomes url.
        staticResource.creativeType = parser.getAttributeValue (null, CREATIVE_TYPE_ATTR);
        staticResource.url = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, STATIC_RESOURCE_ELEMENT);

        return staticResource;
    }

    private static VastModels.IFrameResource readIFrameResource (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, IFRAME_RESOURCE_ELEMENT);
        VastModels.IFrameResource iFrameResource = new VastModels.IFrameResource();
        iFrameResource.url = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, IFRAME_RESOURCE_ELEMENT);

        return iFrameResource;
    }

    private static VastModels.HtmlResource readHtmlResource (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, HTML_RESOURCE_ELEMENT);
        VastModels.HtmlResource htmlResource = new VastModels.HtmlResource();
        htmlResource.value = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, HTML_RESOURCE_ELEMENT);

        return htmlResource;
    }

    private static void readIconClicks (XmlPullParser parser, VastModels.Icon icon)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        // Same pattern as readVideoClicks, filling the given icon: IconClickThrough overwrites,
        // IconClickTracking appends.
        parser.require (XmlPullParser.START_TAG, null, ICON_CLICKS_ELEMENT);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (ICON_CLICK_THROUGH_ELEMENT)) {
                icon.clickThrough = readIconClickThrough (parser);
            }
            else if (name.equals (ICON_CLICK_TRACKING_ELEMENT)) {
                icon.clickTracking.add (readIconClickTracking (parser));
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

    }

    private static String readIconClickThrough (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ICON_CLICK_THROUGH_ELEMENT);
        String iconClickThrough = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, ICON_CLICK_THROUGH_ELEMENT);

        return iconClickThrough;
    }

    private static String readIconClickTracking (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ICON_CLICK_TRACKING_ELEMENT);
        String iconClickTracking = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, ICON_CLICK_TRACKING_ELEMENT);

        return iconClickTracking;
    }

    private static String readIconViewTracking (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, ICON_VIEW_TRACKING_ELEMENT);
        String iconViewTracking = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, ICON_VIEW_TRACKING_ELEMENT);

        return iconViewTracking;
    }

    private static VastModels.CompanionAdsCreative readCompanionAds (XmlPullParser parser, boolean required)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, COMPANION_ADS_ELEMENT);
        // Every Companion child is added in document order; a CompanionAds element without one
        // still yields a creative with an empty companions list.
        VastModels.CompanionAdsCreative companion = new VastModels.CompanionAdsCreative();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (COMPANION_ELEMENT)) {
                VastModels.Companion companion_element = readCompanion (parser);
                companion.companions.add (companion_element);
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

        return companion;
    }

    private static VastModels.Companion readCompanion (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, COMPANION_ELEMENT);
        VastModels.Companion companion = new VastModels.Companion();
        companion.id = parser.getAttributeValue (null, ID_ATTR);
        // Integer.parseInt throws NumberFormatException when width or height is missing or is not
        // an integer. That is not a VastException; it travels up through readCreative and
        // readInlineAd, and readVast's catch drops the whole Ad.
        companion.width = Integer.parseInt (parser.getAttributeValue (null, WIDTH_ATTR));
        companion.height = Integer.parseInt (parser.getAttributeValue (null, HEIGHT_ATTR));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // As with icons, a later resource element replaces an earlier one, so one resource is
            // kept per companion.
            if (name.equals (STATIC_RESOURCE_ELEMENT)) {
                companion.resource = readStaticResource (parser);
            }
            else if (name.equals (IFRAME_RESOURCE_ELEMENT)) {
                companion.resource = readIFrameResource (parser);
            }
            else if (name.equals (HTML_RESOURCE_ELEMENT)) {
                companion.resource = readHtmlResource (parser);
            }
            else if (name.equals (COMPANION_CLICK_THROUGH_ELEMENT)) {
                companion.clickThrough = readCompanionClickThrough (parser);
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

        return companion;
    }

    private static VastModels.NonLinearAdsCreative readNonLinearAds (XmlPullParser parser, boolean required)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        AnvtLog.w (LOG_TAG, "This function is not yet implemented!!");
        parser.require (XmlPullParser.START_TAG, null, NON_LINEAR_ADS_ELEMENT);
        VastModels.NonLinearAdsCreative nonLinear = new VastModels.NonLinearAdsCreative();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            VastHelpers.skipElement (parser);
        }

        return nonLinear;
    }

    private static List<VastModels.Extension> readExtensions (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, EXTENSIONS_ELEMENT);
        // Each Extension child becomes one entry; for wrapped ads the wrapper's entries are
        // appended after these by mergeWrapperIntoAd.
        List<VastModels.Extension> extensions = new LinkedList<VastModels.Extension>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals (EXTENSION_ELEMENT)) {
                VastModels.Extension extension = readExtension (parser);
                extensions.add (extension);
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }

        return extensions;
    }

    private static VastModels.Extension readExtension (XmlPullParser parser)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, EXTENSION_ELEMENT);
        VastModels.Extension extension = new VastModels.Extension();
        // type is taken from the start tag before the inner content is read, since reading moves
        // the parser off the tag.
        extension.type = parser.getAttributeValue (null, TYPE_ATTR);
        // Get the inner-XML as a string.
        extension.value = VastHelpers.readInnerXmlAsText (parser);
        parser.require (XmlPullParser.END_TAG, null, EXTENSION_ELEMENT);

        return extension;
    }

    private static List<VastModels.Ad> readWrapper (XmlPullParser parser, int followWrapperDepth)
            throws XmlPullParserException, IOException, VastModels.VastException
    {

        parser.require (XmlPullParser.START_TAG, null, WRAPPER_ELEMENT);
        // All three attributes must be read here, before the child loop leaves the Wrapper start
        // tag.
        String strFollowAdditionalWrappers = parser.getAttributeValue (null, FOLLOW_ADDITIONAL_WRAPPERS_ATTR);
        String strAllowMultipleAds = parser.getAttributeValue (null, ALLOW_MULTIPLE_ADS_ATTR);
        String strFallbackOnNoAd = parser.getAttributeValue (null, FALLBACK_ON_NO_AD_ATTR);
        // followAdditionalWrappers and allowMultipleAds are converted with true as the last
        // argument.
        boolean followAdditionalWrappers = VastHelpers.stringToBoolean (strFollowAdditionalWrappers, false, true);
        // This allowMultipleAds comes from the Wrapper's own attribute and is used for the fetched
        // document; the flag readVast received is not passed down through readAdElement.
        boolean allowMultipleAds = VastHelpers.stringToBoolean (strAllowMultipleAds, false, true);
        // The fallbackOnNoAd value is parsed but not used.
        VastHelpers.stringToBoolean (strFallbackOnNoAd, false, true);

        // Example: with followWrapperDepth 3 and followAdditionalWrappers true, the fetched
        // document is parsed with depth 2. With followAdditionalWrappers false it gets 0, so any
        // Wrapper inside it does not fetch again and yields no ads.
        int newFollowWrapperDepth = (followAdditionalWrappers) ? followWrapperDepth - 1 : 0;

        // wrapperAd gathers the Wrapper's own data only as a merge source; it is never returned.
        VastModels.Ad wrapperAd = new VastModels.Ad();
        List<VastModels.Ad> redirectedAds = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals (AD_SYSTEM_ELEMENT)) {
                wrapperAd.adSystem = readAdSystem (parser);
            }
            else if (name.equals (VAST_AD_TAG_URI_ELEMENT)) {
                // The current depth, not the reduced one, decides whether this hop is made: at
                // depth 0 the URI is skipped, redirectedAds stays null and the Wrapper yields no
                // ads.
                if (followWrapperDepth > 0) {
                    redirectedAds = followVastAdTagUri (parser, newFollowWrapperDepth, allowMultipleAds);
                }
                else {
                    VastHelpers.skipElement (parser);
                }
            }
            else if (name.equals (ERROR_ELEMENT)) {
                wrapperAd.errors.add (readErrorElement (parser));
            }
            else if (name.equals (IMPRESSION_ELEMENT)) {
                wrapperAd.impressions.add (readImpression (parser));
            }
            else if (name.equals (CREATIVES_ELEMENT)) {
                // false lets the wrapper's Creatives be empty and keeps Linear creatives without
                // duration or media, since they are only merged into the fetched ads.
                wrapperAd.creatives = readCreatives (parser, false);
            }
            else if (name.equals (EXTENSIONS_ELEMENT)) {
                wrapperAd.extensions = readExtensions (parser);
            }
            else {
                VastHelpers.skipElement (parser);
            }
        }
        // Merging waits until the whole Wrapper is read, because Impression, Error or Creatives
        // may come after VASTAdTagURI in the document.
        if (redirectedAds == null) {
            return null;
        }

        // applyWrapperToAds changes the fetched ads in place, and the same list is returned to
        // readAdElement.
        applyWrapperToAds (wrapperAd, redirectedAds);

        return redirectedAds;
    }

    /**
     * Downloads and parses the VAST document the wrapper points to and returns all of its ads.
     */
    private static List<VastModels.Ad> followVastAdTagUri (XmlPullParser parser, int followWrapperDepth, boolean allowMultipleAds)
            throws XmlPullParserException, IOException, VastModels.VastException
    {
        parser.require (XmlPullParser.START_TAG, null, VAST_AD_TAG_URI_ELEMENT);

        // The URI text is read and the end tag confirmed before any fetch, so the outer parser
        // stands on the closing VASTAdTagURI tag however the fetch turns out.
        String vastTagUri = VastHelpers.readText (parser);
        parser.require (XmlPullParser.END_TAG, null, VAST_AD_TAG_URI_ELEMENT);
        VastModels.Vast vastModel;

        try {
            // getVast(String) runs the whole fetch and parse, including this wrapper logic one
            // level deeper; a null model means the fetch or parse failed.
            vastModel = VastParser.getVast (vastTagUri, followWrapperDepth, allowMultipleAds);
            if (vastModel == null) {
                return null;
            }
        }
        catch (Exception exception) {
            AnvtLog.e (LOG_TAG, "Unable to parse the VAST document: " + exception.getMessage ());
            // Failures turn into null, so the Wrapper yields no ads instead of aborting the outer
            // document.
            return null;
        }

        // result is the nested model's adBuffet list itself, so appending adPod to adBuffet also
        // extends result. Example: a fetched document with buffet [A] and sorted pod [P1, P2]
        // gives [A, P1, P2]; the pod ads keep their positive sequences, so the outer distributeAds
        // puts them in its own pod again.
        List<VastModels.Ad> result = vastModel.adBuffet;
        if (vastModel.adPod != null) {
            vastModel.adBuffet.addAll (vastModel.adPod);
        }

        return result;
    }

    private static void applyWrapperToAds (VastModels.Ad wrapperAd, List<VastModels.Ad> redirectedAds)
    {
        // Each fetched ad receives the wrapper's data. The wrapper's list elements, icons and
        // companions are added by reference, so they are shared between all the fetched ads.
        for (VastModels.Ad redirectedAd : redirectedAds) {
            mergeWrapperIntoAd (wrapperAd, redirectedAd);
        }
    }

    private static void mergeWrapperIntoAd (VastModels.Ad wrapperAd, VastModels.Ad redirectedAd)
    {
        // Wrapper entries are appended after the fetched ad's own, so in a chain of wrappers the
        // innermost document's entries come first and each outer level adds its entries after
        // them.
        redirectedAd.errors.addAll (wrapperAd.errors);
        redirectedAd.impressions.addAll (wrapperAd.impressions);
        redirectedAd.extensions.addAll (wrapperAd.extensions);

        mergeAdCreatives (wrapperAd, redirectedAd);
    }

    private static void mergeAdCreatives (VastModels.Ad wrapperAd, VastModels.Ad redirectedAd)
    {
        // The loop runs over the fetched ad's creatives. A wrapper creative with no positional
        // counterpart of the same class is never added.
        for (VastModels.Creative redirectedCreative : redirectedAd.creatives) {
            VastModels.Creative wrapperCreative = findMatchingCreative (redirectedAd, redirectedCreative, wrapperAd);
            if (wrapperCreative != null) {
                mergeCreative (wrapperCreative, redirectedCreative);
            }
        }
    }

    private static void mergeCreative (VastModels.Creative wrapperCreative, VastModels.Creative redirectedCreative)
    {
        // findMatchingCreative only returns a wrapper creative of exactly the same class, so the
        // casts below always match the fetched creative's type.
        if (redirectedCreative instanceof VastModels.LinearCreative) {
            VastModels.LinearCreative wrapperLinear = (VastModels.LinearCreative) wrapperCreative;
            VastModels.LinearCreative redirectedLinear = (VastModels.LinearCreative) redirectedCreative;
            redirectedLinear.trackingEvents.addAll (wrapperLinear.trackingEvents);
            redirectedLinear.clickTracking.addAll (wrapperLinear.clickTracking);
            redirectedLinear.customClicks.addAll (wrapperLinear.customClicks);

            // Wrapper id and adId win when present. Other Linear fields, such as duration, media
            // files and clickThrough, stay as the fetched document set them.
            if (wrapperLinear.id != null) {
                redirectedLinear.id = wrapperLinear.id;
            }
            if (wrapperLinear.adId != null) {
                redirectedLinear.adId = wrapperLinear.adId;
            }
            mergeLinearIcons (wrapperLinear, redirectedLinear);
        }
        else if (redirectedCreative instanceof VastModels.NonLinearAdsCreative) {
            VastModels.NonLinearAdsCreative wrapperNonLinear = (VastModels.NonLinearAdsCreative) wrapperCreative;
            VastModels.NonLinearAdsCreative redirectedNonLinear = (VastModels.NonLinearAdsCreative) redirectedCreative;
            // Non-linear tracking is merged at the creative level first, then per non-linear
            // element below.
            redirectedNonLinear.trackingEvents.addAll (wrapperNonLinear.trackingEvents);
            mergeNonLinearCreatives (wrapperNonLinear, redirectedNonLinear);
        }
        else if (redirectedCreative instanceof VastModels.CompanionAdsCreative) {
            mergeCompanionCreatives ((VastModels.CompanionAdsCreative) wrapperCreative, (VastModels.CompanionAdsCreative) redirectedCreative);
        }
    }

    /**
     * Adds the wrapper's icons whose program is not yet present in the inline creative.
     */
    private static void mergeLinearIcons (VastModels.LinearCreative wrapperCreative,
            VastModels.LinearCreative inlineCreative)
    {
        // Example: fetched icons with programs X and Y and wrapper icons with Y and Z: only the
        // wrapper's Z is appended, and the fetched Y is left unchanged. Programs are compared with
        // case-sensitive equals.
        for (VastModels.Icon wrapperIcon : wrapperCreative.icons) {
            boolean missingIcon = true;
            for (VastModels.Icon vastIcon : inlineCreative.icons) {
                if (vastIcon.program.equals (wrapperIcon.program)) {
                    missingIcon = false;
                    break;
                }
            }
            if (missingIcon) {
                inlineCreative.icons.add (wrapperIcon);
            }
        }
    }

    private static void mergeNonLinearCreatives (VastModels.NonLinearAdsCreative wrapperCreative,
            VastModels.NonLinearAdsCreative inlineCreative)
    {
        VastModels.NonLinear wrapperNonLinear;
        // Each fetched non-linear gets click tracking from its matching wrapper non-linear, if one
        // exists.
        for (VastModels.NonLinear inlineNonLinear : inlineCreative.nonLinears) {

            wrapperNonLinear = findMatchingNonLinear (inlineNonLinear, wrapperCreative);
            if (wrapperNonLinear != null) {
                inlineNonLinear.clickTracking.addAll (wrapperNonLinear.clickTracking);
                // A wrapper minSuggestedDuration replaces the fetched one only when it is
                // positive; zero or negative values leave the fetched value in place.
                if (wrapperNonLinear.minSuggestedDuration > 0) {
                    inlineNonLinear.minSuggestedDuration = wrapperNonLinear.minSuggestedDuration;
                }
            }
        }
    }

    /**
     * Finds the wrapper non-linear with the same id, falling back to the first one.
     */
    private static VastModels.NonLinear findMatchingNonLinear (VastModels.NonLinear inline,
            VastModels.NonLinearAdsCreative wrapperCreative)
    {
        VastModels.NonLinear wrapperNonLinear = null;
        for (VastModels.NonLinear nonLinear : wrapperCreative.nonLinears) {
            // A fetched non-linear with a null id never matches by id, so it always falls back to
            // the wrapper's first entry, if there is one.
            if (inline.id != null && inline.id.equals (nonLinear.id)) {
                wrapperNonLinear = nonLinear;
                break;
            }
        }

        if (wrapperNonLinear == null && wrapperCreative.nonLinears.size () > 0) {
            wrapperNonLinear = wrapperCreative.nonLinears.get (0);
        }

        return wrapperNonLinear;
    }

    /**
     * Matches companions by id, or else by size, and merges the wrapper's tracking into them.
     */
    private static void mergeCompanionCreatives (VastModels.CompanionAdsCreative wrapperCreative,
            VastModels.CompanionAdsCreative inlineCreative)
    {
        VastModels.Companion wrapperCompanion;

        // The loop runs over a copy because matched wrapper companions are appended to the same
        // list inside it; iterating the live list would throw ConcurrentModificationException.
        for (VastModels.Companion inlineCompanion : new LinkedList<VastModels.Companion> (inlineCreative.companions)) {
            wrapperCompanion = findCompanionById (inlineCompanion, wrapperCreative);

            // A wrapper companion found by id that has its own resource is added next to the
            // fetched one instead of merging tracking. An id match without a resource skips the
            // size lookup and goes straight to the tracking merge.
            if (wrapperCompanion != null && wrapperCompanion.resource != null) {
                inlineCreative.companions.add (wrapperCompanion);
            }
            else {
                if (wrapperCompanion == null) {
                    // Example: a fetched 300x250 companion with no id never matches by id, so it
                    // takes viewTracking and clickTracking from the first wrapper companion that
                    // is also 300x250.
                    wrapperCompanion = findCompanionBySize (inlineCompanion, wrapperCreative);
                }
                if (wrapperCompanion != null) {
                    inlineCompanion.viewTracking.addAll (wrapperCompanion.viewTracking);
                    inlineCompanion.clickTracking.addAll (wrapperCompanion.clickTracking);
                }
            }
        }

    }

    private static VastModels.Companion findCompanionById (VastModels.Companion inline,
            VastModels.CompanionAdsCreative wrapperCreative)
    {
        VastModels.Companion wrapper = null;

        for (VastModels.Companion companion : wrapperCreative.companions) {
            // A null id on the fetched companion never matches, and a wrapper companion with a
            // null id never matches either, since equals(null) is false; the first match wins.
            if (inline.id != null && inline.id.equals (companion.id)) {
                wrapper = companion;
                break;
            }
        }

        return wrapper;
    }

    private static VastModels.Companion findCompanionBySize (VastModels.Companion inline,
            VastModels.CompanionAdsCreative wrapperCreative)
    {
        VastModels.Companion wrapper = null;

        for (VastModels.Companion companion : wrapperCreative.companions) {
            // The first wrapper companion whose width and height both equal the fetched
            // companion's wins; ids are not considered here.
            if ((inline.width == companion.width) && (inline.height == companion.height)) {
                wrapper = companion;
                break;
            }
        }

        return wrapper;
    }

    /**
     * Finds the wrapper creative at the same position among the creatives of the same class.
     */
    private static VastModels.Creative findMatchingCreative (VastModels.Ad inlineAd,
            VastModels.Creative comparisonCreative, VastModels.Ad wrapperAd)
    {
        VastModels.Creative matchingCreative = null;
        // Matching is by exact runtime class, so a subclass and its parent class are never paired.
        Class creativeClass = comparisonCreative.getClass ();
        // In theory, inline and wrapper ads should have the same creatives.
        List<VastModels.Creative> inlineCreatives = new LinkedList<VastModels.Creative>();
        for (VastModels.Creative creative : inlineAd.creatives) {
            if (creative.getClass ().equals (creativeClass)) {
                inlineCreatives.add (creative);
            }
        }

        List<VastModels.Creative> wrapperCreatives = new LinkedList<VastModels.Creative>();
        for (VastModels.Creative creative : wrapperAd.creatives) {
            if (creative.getClass ().equals (creativeClass)) {
                wrapperCreatives.add (creative);
            }
        }

        // Example: fetched creatives [Linear L1, Companion C, Linear L2] and comparison L2 give
        // the filtered list [L1, L2] and index 1. A wrapper with creatives [Companion, Linear W1]
        // filters to [W1] of size 1, which is not greater than 1, so L2 gets no match, while L1 is
        // paired with W1.
        int index = inlineCreatives.indexOf (comparisonCreative);
        if (wrapperCreatives.size () > index) {
            matchingCreative = wrapperCreatives.get (index);
        }

        return matchingCreative;
    }


}
