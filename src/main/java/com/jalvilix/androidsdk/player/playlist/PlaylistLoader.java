/*
 * Fetches an ad tag as text and checks its root element to choose a parser. A VMAP goes through
 * VmapParser and keeps only the pre-roll breaks. Anything else goes through VastParser, which may
 * follow wrapper redirects. Both paths produce a JSONArray of ad objects. Each ad object becomes a
 * VastAd and then a Playable built with default playback options. Ads whose media has no usable
 * URL or format are skipped, so the result can be shorter than the ad list.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.util.Xml;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.VastAd;
import com.jalvilix.androidsdk.util.vast.VastHelpers;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Turns an ad tag (a VAST or a VMAP document) into ad Playables, in play order. From a VMAP only
 * the pre-roll breaks are taken, since the ads are played before the content.
 */
public class PlaylistLoader {
    private static final String TAG = "PlaylistLoader";

    // Wrapper redirects followed per ad tag.
    private static final int WRAPPER_DEPTH = 4;

    /**
     * Blocks on the network; call it off the main thread.
     *
     * @param adTagUrl the VAST or VMAP URL.
     * @param isVod    passed to each ad Playable.
     * @return the ad Playables (possibly empty), or null when the tag could not be fetched or read.
     */
    public static ArrayList<Playable> loadPlaylist(String adTagUrl, boolean isVod) {
        if (adTagUrl == null || adTagUrl.isEmpty()) {
            return null;
        }

        String document = JalvilixNetwork.wgetText(adTagUrl, 3);
        if (document == null) {
            AnvtLog.e(TAG, "Unable to fetch the ad tag: " + adTagUrl);
            return null;
        }
        // The text is kept as bytes so that each parser can read its own fresh stream;
        // rootElementName consumes the stream it is given.
        byte[] bytes = document.getBytes(StandardCharsets.UTF_8);

        JSONArray ads;
        // Any root other than VMAP goes to the VAST parser, including input that is not XML
        // (rootElementName returns null), and that parser decides whether it can be read.
        if ("VMAP".equals(rootElementName(new ByteArrayInputStream(bytes)))) {
            VmapModels.Vmap vmap = VmapParser.getVmap(new ByteArrayInputStream(bytes));
            if (vmap == null) {
                return null;
            }
            ads = prerollAds(vmap);
        } else {
            VastModels.Vast vast = VastParser.getVast(new ByteArrayInputStream(bytes), WRAPPER_DEPTH, true);
            if (vast == null) {
                return null;
            }
            ads = vast.toJson();
        }
        // A VAST or VMAP that parsed but gave no ad array counts as a failure (null), not as an
        // empty playlist.
        if (ads == null) {
            return null;
        }

        ArrayList<Playable> playables = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            try {
                VastAd vastAd = new VastAd(ads.getJSONObject(i));
                // Null options make the Playable use the shared default options; the VAST media
                // format string picks the MediaFormat.
                Playable playable = Playable.createNew(vastAd.getPlayURL(), vastAd.getFormat(), isVod, null);
                if (playable == null) {
                    AnvtLog.w(TAG, "No playable media in ad " + vastAd.getAdID());
                    continue;
                }
                // setVast also sets the ad flag, so every returned Playable reports isAd().
                playable.setVast(vastAd);
                playables.add(playable);
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Unable to read ad " + i + " of " + adTagUrl + ": " + e.getMessage());
            }
        }
        AnvtLog.d(TAG, playables.size() + " ad(s) loaded from " + adTagUrl);
        return playables;
    }

    /**
     * The ads of the VMAP breaks at the start of the content, inline VAST or fetched from the
     * break's ad tag URI.
     */
    private static JSONArray prerollAds(VmapModels.Vmap vmap) {
        JSONArray ads = new JSONArray();
        for (VmapModels.AdBreak adBreak : vmap.adBreaks) {
            // Breaks that are not at the start, or that have no ad source, add nothing.
            if (!isPreroll(adBreak.timeOffset) || adBreak.adSource == null) {
                AnvtLog.d(TAG, "Skipping ad break at " + adBreak.timeOffset);
                continue;
            }
            VmapModels.AdSource source = adBreak.adSource;
            VastModels.Vast vast = source.vastAdData;
            // Inline VAST data wins over the URI. With followRedirects false the depth is 0, so no
            // wrapper is followed for that break.
            if (vast == null && source.adTagUri != null) {
                vast = VastParser.getVast(source.adTagUri.trim(), source.followRedirects ? WRAPPER_DEPTH : 0,
                        source.allowMultipleAds);
            }
            JSONArray breakAds = (vast != null) ? vast.toJson() : null;
            if (breakAds == null) {
                continue;
            }
            for (int i = 0; i < breakAds.length(); i++) {
                // optJSONObject returns null for entries that are not objects, and those are
                // dropped.
                JSONObject ad = breakAds.optJSONObject(i);
                if (ad != null) {
                    ads.put(ad);
                }
            }
        }
        return ads;
    }

    private static boolean isPreroll(String timeOffset) {
        if (timeOffset == null) {
            return false;
        }
        String offset = timeOffset.trim();
        // Accepts "start" in any case, "0%", or a clock time that VastHelpers.timeStringToLong
        // turns into 0, such as "00:00:00.000". A break at "00:00:05" is skipped.
        return offset.equalsIgnoreCase("start")
                || offset.equals("0%")
                || (offset.contains(":") && VastHelpers.timeStringToLong(offset, false, -1L) == 0);
    }

    private static String rootElementName(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name, so a "vmap:VMAP" root still reads
            // as "VMAP".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(stream, null);
            // nextTag moves past the XML declaration and whitespace to the first start tag; it
            // throws on other leading content, and that exception ends in null.
            parser.nextTag();
            return parser.getName();
        } catch (Exception e) {
            AnvtLog.e(TAG, "Ad tag is not XML: " + e.getMessage());
            return null;
        }
    }
}
