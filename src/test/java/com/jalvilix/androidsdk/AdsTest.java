/*
 * Robolectric tests that run the SDK's ad paths against a local HTTP server from HostTestBase.
 * Before each test, adServer maps /ads/ to a handler that logs every request and answers from the
 * documents map or from a generated wrapper chain. Builder methods assemble VAST and VMAP XML that
 * points back at that server. A test fills documents, starts the host with a plugin config and
 * waits for host events. It then checks event order through eventIndex and beacons through
 * adRequests. Both collections belong to the test instance, so tests never see each other's
 * documents or requests.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.PlaylistLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side ads: VAST / VMAP prerolls, VPAID, IMA, PAL, Open Measurement. */
public class AdsTest extends HostTestBase {

    /** Path and query of every /ads/ request the local server received, in order. */
    private final List<String> adRequests = Collections.synchronizedList(new ArrayList<>());
    /** Documents served under /ads/NAME; /ads/wN.xml is a wrapper to w(N-1).xml, w0.xml an inline ad. */
    private final Map<String, String> documents = new ConcurrentHashMap<>();

    @Before
    public void adServer() {
        server.createContext("/ads/", exchange -> {
            // Recorded as path plus query before answering, so beacon hits count even though their
            // replies are empty.
            adRequests.add(exchange.getRequestURI().toString());
            String name = exchange.getRequestURI().getPath().substring("/ads/".length());
            // An unknown name gets an empty body; the parser test relies on this for missing.xml.
            String body = documents.getOrDefault(name, "");
            if (name.matches("w\\d+\\.xml")) {
                // The digits give the depth: w4.xml wraps w3.xml, and so on down to w0.xml, an
                // inline ad with id "in". Each wrapper adds its own impression beacon, e=wrapN.
                int n = Integer.parseInt(name.replaceAll("\\D", ""));
                body = vast(n == 0 ? inline("in", 0, url("/media/clip.mp4"))
                        : "<Ad id=\"w" + n + "\"><Wrapper><AdSystem>t</AdSystem><VASTAdTagURI><![CDATA["
                        + url("/ads/w" + (n - 1) + ".xml") + "]]></VASTAdTagURI><Impression><![CDATA["
                        + url("/ads/t?e=wrap" + n) + "]]></Impression></Wrapper></Ad>");
            }
            MediaTestSupport.send(exchange, 200, body);
        });
    }

    private String inline(String id, int sequence, String media) {
        // Every beacon shares this prefix, so a hit reads /ads/t?ad=ID&e=EVENT.
        String t = url("/ads/t?ad=" + id + "&e=");
        // A sequence of 0 leaves the attribute out. Media ending in .js becomes a VPAID JavaScript
        // creative and anything else an MP4. The fixed 2-second duration is what the VPAID test
        // reads back as 2000 ms.
        return "<Ad id=\"" + id + "\"" + (sequence > 0 ? " sequence=\"" + sequence + "\"" : "") + "><InLine>"
                + "<AdSystem>test</AdSystem><AdTitle>Ad " + id + "</AdTitle>"
                + "<Impression><![CDATA[" + t + "impression]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:02</Duration><TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + t + "start]]></Tracking>"
                + "<Tracking event=\"midpoint\"><![CDATA[" + t + "midpoint]]></Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[" + t + "complete]]></Tracking>"
                + "</TrackingEvents><MediaFiles><MediaFile delivery=\"progressive\" type=\""
                + (media.endsWith(".js") ? "application/javascript\" apiFramework=\"VPAID" : "video/mp4")
                + "\" width=\"64\" height=\"48\"><![CDATA[" + media + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    private static String vast(String ads) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\">" + ads + "</VAST>";
    }

    private static String vmap(String breaks) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/vmap-1.0\" version=\"1.0\">" + breaks + "</vmap:VMAP>";
    }

    private static String adBreak(String offset, String source) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\"><vmap:AdSource id=\"s\">"
                + source + "</vmap:AdSource></vmap:AdBreak>";
    }

    /**
     * The tag is inserted into the JSON unescaped, so it must hold no quote or backslash.
     */
    private String dfpConfig(String tag) {
        return "{\"plugins\":{\"dfp\":{\"clientSide\":{\"adTagUrl\":\"" + tag + "\"}}}}";
    }

    private int eventIndex(String prefix, String contains) {
        // Locks the list while scanning. Returning the first match's index, or -1, lets tests
        // compare event order.
        synchronized (host.events) {
            for (int i = 0; i < host.events.size(); i++) {
                String e = host.events.get(i);
                if (e.startsWith(prefix) && e.contains(contains)) return i;
            }
        }
        return -1;
    }

    private boolean waitForRequest(String prefix, long ms) throws InterruptedException {
        return MediaTestSupport.idleUntil(() -> {
            // A synchronizedList must be locked by hand while iterating; the match is by prefix of
            // path plus query.
            synchronized (adRequests) {
                for (String r : adRequests) if (r.startsWith(prefix)) return true;
            }
            return false;
        }, ms);
    }

    // Job 23: a VMAP tag from the DFP client config: its preroll break's VAST ad plays before the
    // content and its beacons reach the server; the midroll break is left alone.
    @Test
    public void vmapPrerollPlaysBeforeContentWithBeacons() throws Exception {
        // The inline ad is embedded in VASTAdData with its XML declaration stripped, since a
        // declaration may only open a document. The second break, at 30 s, points at mid.xml,
        // which has no document.
        documents.put("vmap.xml", vmap(adBreak("start", "<vmap:VASTAdData>"
                + vast(inline("a1", 0, url("/media/clip.mp4"))).replaceFirst("<\\?xml[^>]*>", "") + "</vmap:VASTAdData>")
                + adBreak("00:00:30", "<vmap:AdTagURI templateType=\"vast3\"><![CDATA[" + url("/ads/mid.xml")
                + "]]></vmap:AdTagURI>")));
        startHost(dfpConfig(url("/ads/vmap.xml")), url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 20000));

        // The ad start must come before the first non-ad VIDEO_STARTED; -1 for either one fails
        // the check.
        int adStart = eventIndex("video STREAMINFO_AD_STARTED", "adID=a1");
        int contentStart = eventIndex("video VIDEO_STARTED", "curIsAd=false");
        assertTrue(adStart >= 0 && contentStart > adStart);
        assertTrue(eventIndex("video STREAMINFO_AD_STARTED", "adTitle=Ad a1") >= 0);
        assertEquals("/ads/vmap.xml", adRequests.get(0));
        assertTrue(adRequests.containsAll(List.of("/ads/t?ad=a1&e=impression", "/ads/t?ad=a1&e=start",
                "/ads/t?ad=a1&e=midpoint", "/ads/t?ad=a1&e=complete")));
        // Only preroll breaks are fetched, so the midroll's tag URL is never requested.
        assertFalse(adRequests.contains("/ads/mid.xml"));
    }

    // Job 23 (parser rules): pod order by sequence, a bad ad dropped, wrapper beacons merged, the
    // wrapper depth limit, and a VMAP that keeps only its preroll breaks.
    @Test
    public void vastAndVmapParserRules() throws Exception {
        // Expected after parsing: p1 and p2 sorted by sequence, the creative-less ad dropped, and
        // the unsequenced wrapper last.
        documents.put("pod.xml", vast(inline("p2", 2, url("/media/clip.mp4"))
                + "<Ad id=\"bad\" sequence=\"3\"><InLine><AdSystem>t</AdSystem><AdTitle>no creatives</AdTitle></InLine></Ad>"
                + "<Ad id=\"wrapped\"><Wrapper><AdSystem>t</AdSystem><VASTAdTagURI><![CDATA[" + url("/ads/w0.xml")
                + "]]></VASTAdTagURI><Impression><![CDATA[" + url("/ads/t?e=outer") + "]]></Impression></Wrapper></Ad>"
                + inline("p1", 1, url("/media/clip.mp4"))));
        List<Playable> pod = PlaylistLoader.loadPlaylist(url("/ads/pod.xml"), true);
        assertEquals(3, pod.size());
        assertEquals("p1", pod.get(0).getVast().getAdID());
        assertEquals("p2", pod.get(1).getVast().getAdID());
        assertEquals("wrapped", pod.get(2).getVast().getAdID());
        assertTrue(pod.get(2).isAd());
        // The wrapper's outer impression and the inner ad's impression are both kept on the
        // resulting ad.
        assertTrue(pod.get(2).getVast().getTrackers().get("impression").containsAll(
                List.of(url("/ads/t?e=outer"), url("/ads/t?ad=in&e=impression"))));

        // Four wrappers are followed to the inline ad; a fifth is one too many.
        assertEquals(1, PlaylistLoader.loadPlaylist(url("/ads/w4.xml"), true).size());
        // Cleared so the check below sees only the w5 fetch chain, which stops before reaching w0.
        adRequests.clear();
        assertNull(PlaylistLoader.loadPlaylist(url("/ads/w5.xml"), true));
        assertFalse(adRequests.contains("/ads/w0.xml"));

        // A break that fails inside (an unknown tracking event) is dropped, and the breaks after it are read.
        documents.put("vmap.xml", vmap("<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\"><vmap:TrackingEvents>"
                + "<vmap:Tracking event=\"bogus\">x</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"
                + adBreak("00:00:10", "<vmap:AdTagURI templateType=\"vast3\"><![CDATA["
                + url("/ads/pod.xml") + "]]></vmap:AdTagURI>")
                + adBreak("00:00:00.000", "<vmap:AdTagURI templateType=\"vast3\"><![CDATA["
                + url("/ads/w1.xml") + "]]></vmap:AdTagURI>")));
        // Of the three breaks, the first fails on its unknown tracking event and the 10-second one
        // is a midroll. 00:00:00.000 counts as a preroll, which gives the w1 wrapper.
        adRequests.clear();
        List<Playable> pre = PlaylistLoader.loadPlaylist(url("/ads/vmap.xml"), true);
        assertEquals(1, pre.size());
        assertEquals("w1", pre.get(0).getVast().getAdID());
        assertFalse(adRequests.contains("/ads/pod.xml"));
        // An empty body, which missing.xml gets, yields null rather than an empty list.
        assertNull(PlaylistLoader.loadPlaylist(url("/ads/missing.xml"), true));
    }

    // Job 24: a VPAID ad from the vpaid plugin is loaded into the player's WebView; the page's
    // bridge gets the ad unit, and its "complete" hands over to the content.
    @Test
    public void vpaidAdLoadsIntoWebViewThenContentPlays() throws Exception {
        // The .js media file makes this a VPAID creative.
        documents.put("vpaid.xml", vast(inline("v1", 0, url("/ads/unit.js"))));
        String page = url("/ads/vpaid.html");
        startHost("{\"plugins\":{\"vpaid\":{\"adUrl\":\"" + url("/ads/vpaid.xml") + "\",\"player_url\":\"" + page + "\"}}}",
                url("/media/clip.mp4"), null);
        WebView view = host.findViewById(R.id.adVpaidView);
        assertTrue(MediaTestSupport.idleUntil(() -> Shadows.shadowOf(view).getLastLoadedUrl() != null, 15000));
        // The configured player page is loaded with ?device=android appended.
        assertEquals(page + "?device=android", Shadows.shadowOf(view).getLastLoadedUrl());
        assertEquals(android.view.View.VISIBLE, view.getVisibility());

        // The page's JavaScript interface, called by reflection the way the page would call it;
        // setAccessible lets the call through even if the bridge class is not public.
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface("anvvpaidinterface");
        Method getConfig = bridge.getClass().getMethod("getConfig");
        getConfig.setAccessible(true);
        JSONObject config = new JSONObject((String) getConfig.invoke(bridge));
        assertEquals(url("/ads/unit.js"), config.getString("adUnit"));
        // 2000 is the inline ad's 00:00:02 duration in milliseconds.
        assertEquals(2000, config.getInt("adDuration"));
        Method dispatch = bridge.getClass().getMethod("dispatchEvent", String.class);
        dispatch.setAccessible(true);
        // Simulates the ad unit finishing; this is what hands playback to the content.
        dispatch.invoke(bridge, "{\"eventName\":\"complete\"}");

        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 15000));
        assertTrue(eventIndex("video VIDEO_STARTED", "curIsAd=false") >= 0);
        assertEquals(android.view.View.INVISIBLE, view.getVisibility());
    }

    // Job 25: with the IMA SDK on, the DFP tag goes to the IMA ads loader (not the SDK's own VAST
    // path) and the content still plays.
    @Test
    public void imaAdsLoaderGetsTagAndContentPlays() throws Exception {
        startHost(dfpConfig(url("/ads/ima.xml")), null, null);
        // Set after startHost but before initPlayer, so the player built next uses IMA.
        JalvilixConfig.getInstance().video.isImaSdkEnabled = true;
        host.sdk.video.initPlayer(host, host.playerUI);
        host.sdk.video.load(new JSONObject().put("url", url("/media/clip.mp4")).put("isVod", true)
                .put("video_format", "mp4").toString(), JalvilixGlobals.VideoType.VIDEO_TYPE_URL);
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 20000));
        assertTrue(eventIndex("video VIDEO_STARTED", "curIsAd=false") >= 0);
        // No /ads/ request at all shows the SDK did not fetch the tag through its own VAST path.
        assertTrue(adRequests.isEmpty());
        boolean tagSeen = false;
        // The proof that the loader got the tag is its URL in a log line under ImaAdsLoader.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImaAdsLoader")) {
            tagSeen |= item.msg.contains(url("/ads/ima.xml"));
        }
        assertTrue(tagSeen);
    }

    // Job 26: the PAL nonce fills the [pal_nonce] macro of the live preroll tag the server receives.
    @Test
    public void palNonceLandsInPrerollTag() throws Exception {
        // A second server supplies the api templates and the live channel 4002; the finally block
        // stops it even when an assertion fails.
        backend.BackendServer backend = new backend.BackendServer(new File("stubs/backend/catalog.json"),
                new File("src/test/resources/media"), "test-key", "test-secret").start(0);
        try {
            documents.put("live.xml", vast(inline("l1", 0, url("/media/clip.mp4"))));
            JSONObject config = new JSONObject()
                    .put("api", new JSONObject(backend.apiTemplates()))
                    .put("preroll", new JSONObject().put("adTagUrl", url("/ads/live.xml?nonce=[pal_nonce]&x=1")))
                    .put("plugins", new JSONObject().put("pal", new JSONObject().put("nonceTimeout", 5)));
            startHost(config.toString(), "4002", null);
            assertTrue(waitForRequest("/ads/live.xml", 15000));
            String nonce = Uri.parse(adRequests.get(0)).getQueryParameter("nonce");
            assertNotNull(nonce);
            // The nonce must be present, non-empty and different from the literal macro.
            assertFalse(nonce.isEmpty() || nonce.equals("[pal_nonce]"));
            assertEquals("1", Uri.parse(adRequests.get(0)).getQueryParameter("x"));
        } finally {
            backend.stop();
        }
    }

    // Job 50: an Open Measurement ad session runs for a VAST preroll: started, quartiles, complete.
    @Test
    public void openMeasurementSessionForPrerollAd() throws Exception {
        documents.put("vast.xml", vast(inline("o1", 0, url("/media/clip.mp4"))));
        // A trivial script body is enough; the test only checks that it was fetched.
        documents.put("omid.js", "var omidService = {};");
        JSONObject config = new JSONObject(dfpConfig(url("/ads/vast.xml")));
        config.getJSONObject("plugins").put("openmeasurement", new JSONObject().put("partnerName", "Jalvilix")
                .put("partnerAppVersion", "1.0").put("namespace", "jalvilix").put("omidJsServiceUrl", url("/ads/omid.js")));
        startHost(config.toString(), url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 20000));
        assertTrue(adRequests.contains("/ads/omid.js"));
        List<String> om = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Collects the tag and message of every log line whose tag starts with Omid, in log
            // order.
            if (item.tag.startsWith("Omid")) om.add(item.tag + " " + item.msg);
        }
        // Zero verification scripts, since the inline ad has no AdVerifications element.
        assertTrue(om.contains("OmidAdSession started with 0 verification script(s)"));
        assertTrue(om.contains("OmidMediaEvents midpoint"));
        assertTrue(om.contains("OmidMediaEvents complete"));
        // The session must end after the complete event; a missing "finished" line gives -1 and
        // fails too.
        assertTrue(om.indexOf("OmidAdSession finished") > om.indexOf("OmidMediaEvents complete"));
    }
}
