/*
 * Checks that the SDK's analytics beacons reach a local HTTPS collector, which serves both the
 * tracker config and the ping endpoint. Before each test a fresh collector starts. Its config
 * handler records each requested path and replies with a ping URL pointing back at itself, plus
 * the current value of enabled. Its ping handler decodes each query string into a field map and
 * appends it to beacons. Each test starts the host, waits for playback events, then checks the
 * recorded config requests and the beacons in arrival order. Two process-wide singletons are
 * cleared in setup so that each test fetches its config anew.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.jalvilix.androidsdk.cva.session.AnalyticsConfig;
import com.jalvilix.androidsdk.tracking.cva.client.CloudAnalyticsClient;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cloud video analytics: the SDK's events reach an HTTPS collector on 127.0.0.1 as CVA beacons. */
public class CloudVideoAnalyticsTest extends HostTestBase {

    /**
     * Started fresh in each setup and stopped after each test; its port is read again whenever a
     * URL is built.
     */
    private HttpsServer collector;
    /**
     * One decoded query map per ping, in arrival order; handler threads add while the test thread
     * reads, so the helpers below lock on the list itself while iterating.
     */
    private final List<Map<String, String>> beacons = Collections.synchronizedList(new ArrayList<>());
    private final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The config handler reads this on a server thread when it builds each reply, hence volatile;
     * the kill-switch test sets it to false before the host starts.
     */
    private volatile boolean enabled = true;

    @Before
    public void startCollector() throws Exception {
        collector = MediaTestSupport.startHttpsServer();
        int port = collector.getAddress().getPort();
        // Any path under this prefix gets the same config reply; its pingUrl is scheme-relative
        // (it starts with //) and points at this collector's /ping.
        collector.createContext("/v1/trackers/", exchange -> {
            configRequests.add(exchange.getRequestURI().getPath());
            MediaTestSupport.send(exchange, 200, "{\"pingUrl\":\"//127.0.0.1:" + port
                    + "/ping\",\"trackerId\":\"T-42\",\"isEnabled\":" + enabled + "}");
        });
        collector.createContext("/ping", exchange -> {
            Map<String, String> fields = new HashMap<>();
            // Splits the raw query on & and each pair at its first = only, so a value may itself
            // contain =; decoding happens after splitting, so encoded & and = inside values do not
            // split them.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            beacons.add(fields);
            MediaTestSupport.send(exchange, 200, "");
        });

        // CloudAnalyticsClient and AnalyticsConfig live once per process: forget an earlier test's
        // client (and its collector) so this test's config is the one fetched.
        clearStatic(CloudAnalyticsClient.class, "instance");
        clearStatic(AnalyticsConfig.class, "instance");
    }

    @After
    public void stopCollector() {
        // A delay of 0 stops the collector at once, before the HTTPS setup is restored through the
        // helper.
        collector.stop(0);
        MediaTestSupport.restoreHttps();
    }

    /**
     * Nulls a private static field by reflection; getDeclaredField looks only at the class itself,
     * so a missing field throws NoSuchFieldException and fails setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private String collectorUrl() {
        return "https://127.0.0.1:" + collector.getAddress().getPort();
    }

    /**
     * Returns the first beacon whose e:id matches, or null when none has arrived yet, which lets
     * idleUntil poll on it.
     */
    private Map<String, String> beacon(String eventId) {
        synchronized (beacons) {
            for (Map<String, String> b : beacons) if (eventId.equals(b.get("e:id"))) return b;
        }
        return null;
    }

    /**
     * Copies the ids under the list's lock, so later asserts work on a stable snapshot in arrival
     * order.
     */
    private List<String> eventIds() {
        List<String> ids = new ArrayList<>();
        synchronized (beacons) {
            for (Map<String, String> b : beacons) ids.add(b.get("e:id"));
        }
        return ids;
    }

    // Job 46
    @Test
    @SuppressWarnings("unchecked")
    public void cvaBeaconsReachHttpsCollector() throws Exception {
        // Inline VAST with one two-second linear ad whose media file is the content clip, giving
        // the ad beacons an ad id (ad-7) and a full run of quartiles.
        String vast = "<VAST version=\"3.0\"><Ad id=\"ad-7\"><InLine><AdSystem>t</AdSystem><AdTitle>A</AdTitle>"
                + "<Impression/><Creatives><Creative><Linear><Duration>00:00:02</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"64\" height=\"48\"><![CDATA["
                + url("/media/clip.mp4") + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
        server.createContext("/vast.xml", exchange -> MediaTestSupport.send(exchange, 200, vast));
        // With tracker id T-42 and configUrl ending in a slash, the test expects exactly one
        // config request, for the path /v1/trackers/T-42.
        JSONObject config = new JSONObject().put("plugins", new JSONObject()
                .put("cloudVideoAnalytics", new JSONObject().put("trackerId", "T-42").put("configUrl", collectorUrl() + "/"))
                .put("dfp", new JSONObject().put("clientSide", new JSONObject().put("adTagUrl", url("/vast.xml")))));
        // The upload_id here returns as a:id on the completion beacon, and isVod returns as stream
        // type vod.
        String handle = new JSONObject().put("url", url("/media/clip.mp4")).put("isVod", true)
                .put("video_format", "mp4").put("videoJson", new JSONObject().put("upload_id", "up-9")).toString();
        startHost(config.toString(), handle, null);

        assertTrue(waitForEvent("video STREAMINFO_CONTENT_STARTED", 15000));
        assertTrue(host.sdk.video.pause());
        assertTrue(waitForEvent("video VIDEO_PAUSED", 8000));
        assertTrue(host.sdk.video.resume());
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 10000));
        // Beacons leave asynchronously, so the test waits for the last one before taking the id
        // snapshot.
        assertTrue(MediaTestSupport.idleUntil(() -> beacon("video_complete") != null, 5000));
        assertEquals(Collections.singletonList("/v1/trackers/T-42"), configRequests);
        List<String> ids = eventIds();
        // The first eight ids follow playback order: load, start, the preroll with its quartiles,
        // then content.
        assertEquals(Arrays.asList("player_loaded", "video_start", "ad_start", "ad_first_quarter", "ad_second_quarter",
                "ad_third_quarter", "ad_complete", "content_start"), ids.subList(0, 8));
        // The pause interaction must come after those eight (index above 7) and before the play
        // interaction sent on resume; the id list is the failure message.
        assertTrue(ids.toString(), ids.indexOf("interaction_video_pause") < ids.indexOf("interaction_video_play")
                && ids.indexOf("interaction_video_pause") > 7);
        assertEquals("video_complete", ids.get(ids.size() - 1));

        // The first beacon carries the tracker id from the config reply and platform type android.
        Map<String, String> loaded = beacon("player_loaded");
        assertEquals("T-42", loaded.get("t:id"));
        assertEquals("android", loaded.get("p:type"));
        assertNotNull(loaded.get("u:id"));
        assertTrue(Long.parseLong(beacon("video_start").get("q:start_time")) >= 0);
        Map<String, String> ad = beacon("ad_start");
        assertEquals("ad-7", ad.get("ad:id"));
        assertEquals("preroll", ad.get("ad:pod_name"));
        assertEquals("ad", ad.get("a:type"));
        Map<String, String> playing = beacon("playing");
        // The first playing beacon leaves on the first content playhead (second 0 or 1, by timing).
        // On a busy machine it may carry no hot spots: the playhead's duration read timed out (0),
        // or no content playhead came before the one sent at video_complete.
        assertTrue(playing.get("w:sec").matches("[01]"));
        assertTrue(playing.get("w:hs"), playing.get("w:hs").matches("([01]-[01])?"));
        Map<String, String> done = beacon("video_complete");
        assertEquals("up-9", done.get("a:id"));
        assertEquals("vod", done.get("a:stream_type"));
        assertEquals("main", done.get("a:type"));
        // Session and user ids stay the same from the first beacon to the last.
        assertEquals(loaded.get("s:id"), done.get("s:id"));
        assertEquals(loaded.get("u:id"), done.get("u:id"));
        assertNotNull(done.get("d:type"));
        assertNotNull(done.get("d:os"));
    }

    // Job 46: the config server's kill switch (isEnabled false) silences every beacon, and the clip
    // still plays to its end.
    @Test
    public void killSwitchSilencesBeacons() throws Exception {
        // Set before startHost so that the single config reply carries isEnabled false.
        enabled = false;
        JSONObject config = new JSONObject().put("plugins", new JSONObject().put("cloudVideoAnalytics",
                new JSONObject().put("trackerId", "T-42").put("configUrl", collectorUrl() + "/")));
        startHost(config.toString(), url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 15000));
        assertEquals(Collections.singletonList("/v1/trackers/T-42"), configRequests);
        assertTrue(eventIds().toString(), beacons.isEmpty());
    }
}
