/*
 * Checks each analytics plugin by enabling it under "plugins" in the host config, playing a local
 * two-second clip, and then reading back what the plugin library's classes recorded or what
 * reached a local endpoint. Helpers build the plugin JSON, add a VAST preroll served by the media
 * server, and wait for playlist completion while stepping the looper at about real speed. The
 * health-pixel test installs a JVM-wide https handler once and steers it with a system property.
 * The Conviva test swaps the process's HTTPS defaults, and stopExtras undoes both after every
 * test. The last tests call PingTracker and MacroManager directly with hand-built bundles.
 */
package com.jalvilix.androidsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalvilix.androidsdk.HostTestBase;
import com.jalvilix.androidsdk.MediaTestSupport;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** Analytics plugins: each enabled in the config, fed by a clip played from the example host. */
public class AnalyticsPluginsTest extends HostTestBase {

    /**
     * %1$s is replaced by the server's base URL in both places. The impression therefore hits
     * /hit/imp, and the ad's media file is the same two-second clip, matching its 00:00:02
     * duration.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"ad1\"><InLine><AdSystem>t</AdSystem><AdTitle>Ad</AdTitle>"
            + "<Impression><![CDATA[%1$s/hit/imp]]></Impression><Creatives><Creative id=\"c1\"><Linear><Duration>00:00:02</Duration>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"64\" height=\"48\"><![CDATA[%1$s/media/clip.mp4]]>"
            + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * Server handler threads add to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());


    /**
     * The property holds the local server's port, and the same name with ".installed" appended
     * marks that the handler factory has been set.
     */
    private static final String HEALTH_PORT = "jalvilix.test.healthPort";
    private HttpsServer gateway;

    @After
    public void stopExtras() {
        // The redirecting handler stays installed for the rest of the JVM, so clearing the port
        // makes it pass https straight through in later tests.
        System.clearProperty(HEALTH_PORT);
        System.clearProperty("http.agent");
        if (gateway != null) {
            gateway.stop(0);
            // The defaults are restored only when this test started a gateway, because only then
            // were they replaced.
            MediaTestSupport.restoreHttps();
        }
    }

    private HttpsServer startHttpsServer() throws Exception {
        gateway = MediaTestSupport.startHttpsServer();
        return gateway;
    }

    /**
     * Sends https requests for *.example hosts (the health pixel's fixed host) to the local server
     * named by the HEALTH_PORT property, as plain http; every other https URL keeps the JDK's handler.
     * Installed once per JVM.
     */
    private static synchronized void redirectExampleHosts() throws Exception {
        // URL.setURLStreamHandlerFactory can be called only once per JVM and throws on a second
        // call. The marker property keeps later test instances from calling it again.
        if (System.getProperty(HEALTH_PORT + ".installed") != null) return;
        // This URL is created before the factory is installed, so it keeps the JDK's own https
        // handler. Building a URL against it as context reuses that handler for every https
        // address that is not redirected.
        final URL jdkHttps = new URL("https://localhost/");
        // Returning null for any other protocol leaves the default handler in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                String port = System.getProperty(HEALTH_PORT);
                URL target = port != null && u.getHost().endsWith(".example")
                        ? new URL("http://127.0.0.1:" + port + u.getFile()) : new URL(jdkHttps, u.toString());
                return proxy == null ? target.openConnection() : target.openConnection(proxy);
            }
        });
        System.setProperty(HEALTH_PORT + ".installed", "true");
    }

    private void recordHits() {
        // The full request URI is recorded, including the query, because tests parse its
        // parameters afterwards.
        server.createContext("/hit", ex -> {
            hits.add(ex.getRequestURI().toString());
            MediaTestSupport.send(ex, 200, "");
        });
    }

    /**
     * The arguments come in pairs of name and section. A String section is parsed as JSON and any
     * other section is stored as given. With no arguments the result is an empty plugins object.
     */
    private JSONObject plugins(Object... nameAndSection) throws Exception {
        JSONObject plugins = new JSONObject();
        for (int i = 0; i < nameAndSection.length; i += 2) {
            Object section = nameAndSection[i + 1];
            plugins.put((String) nameAndSection[i], section instanceof String ? new JSONObject((String) section) : section);
        }
        return plugins;
    }

    /** Adds a client-side VAST preroll of the same clip. */
    private JSONObject withPreroll(JSONObject plugins) throws Exception {
        // url("") gives the base address with no trailing slash, so the paths appended below start
        // with "/".
        String base = url("");
        server.createContext("/vast", ex -> MediaTestSupport.send(ex, 200, String.format(VAST, base)));
        return plugins.put("dfp", new JSONObject().put("prerollAdTag", base + "/vast"));
    }

    private String clipHandle(String title) throws Exception {
        // The show value "News" under derived_metadata is what mappings such as "program":"show"
        // resolve to.
        return new JSONObject().put("url", url("/media/clip.mp4")).put("isVod", true).put("video_format", "mp4")
                .put("def_title", title).put("upload_id", "u1")
                .put("videoJson", new JSONObject().put("def_title", title).put("duration", 2)
                        .put("derived_metadata", new JSONObject().put("show", "News"))).toString();
    }

    private void startWithPlugins(JSONObject plugins, String input) throws Exception {
        startHost(new JSONObject().put("plugins", plugins).toString(), input, null);
    }

    private void playClip(JSONObject plugins) throws Exception {
        startWithPlugins(plugins, clipHandle("Clip"));
        waitForEndAtRealTime();
    }

    /**
     * The player's clock follows the main looper: step it at about real time, so the 200 ms playhead
     * poll sees the small steps of normal play (quartiles, whole seconds), not jumps taken for seeks.
     */
    private void waitForEndAtRealTime() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Each step moves the looper by 5 ms and sleeps for 5 ms. The loop gives up after 20 s of
        // real time.
        while (!hasEvent("video VIDEO_PLAYLIST_COMPLETED") && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue(hasEvent("video VIDEO_PLAYLIST_COMPLETED"));
    }

    private static <T> T last(List<T> list) {
        // Checking for an empty list first makes it fail as an assertion instead of an index
        // error.
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }

    // Job 45 (and 20): GA event hits with a macro-resolved custom dimension.
    @Test
    public void googleAnalyticsSendsEventHits() throws Exception {
        // The cd5 mapping resolves to "Clip VOD", because the title is "Clip" and the handle marks
        // the clip as VOD.
        playClip(plugins("googleanalytics", "{\"tracker_id\":\"UA-7\",\"mapping\":{\"video\":{\"context\":{\"5\":\"{{TITLE}} {{STREAMTYPE}}\"}}}}"));
        // Takes the newest tracker held by the shared GoogleAnalytics instance.
        List<Map<String, String>> sent = last(GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()).getSentHits();
        List<String> actions = new ArrayList<>();
        for (Map<String, String> hit : sent) {
            actions.add(hit.get("&ea"));
            assertEquals("UA-7", hit.get("&tid"));
            assertEquals("Clip VOD", hit.get("&cd5"));
            assertEquals("Clip", hit.get("&el"));
        }
        assertEquals(List.of("video: player load", "video:start", "video: content start"), actions.subList(0, 3));
        assertEquals("video: complete", last(actions));
        // The first hit carries cm30 and the last carries cm33, each with the value 1.0.
        assertEquals("1.0", sent.get(0).get("&cm30"));
        assertEquals("1.0", last(sent).get("&cm33"));
    }

    // Job 48: Moat, started by JalvilixAndroidApplication, measures the preroll on the player's surface.
    @Test
    public void moatTracksPrerollViewability() throws Exception {
        playClip(withPreroll(plugins("moat", "{\"partnerCode\":\"pc1\",\"mapping\":{\"level1\":\"{{TITLE}}\"}}")));
        ReactiveVideoTracker tracker = last(MoatFactory.getCreatedTrackers());
        assertEquals("pc1", tracker.getPartnerCode());
        assertEquals(Map.of("level1", "Clip"), tracker.getAdIds());
        // 2000 ms matches the preroll's VAST duration of two seconds.
        assertEquals(Integer.valueOf(2000), tracker.getDuration());
        List<String> events = new ArrayList<>();
        for (MoatAdEvent e : tracker.getEvents()) events.add(e.eventType.name());
        assertEquals(List.of("AD_EVT_START", "AD_EVT_FIRST_QUARTILE", "AD_EVT_MID_POINT", "AD_EVT_THIRD_QUARTILE", "AD_EVT_COMPLETE"), events);
        // The tracker has stopped after the complete event.
        assertFalse(tracker.isTracking());
    }

    // Job 49: Nielsen DCR and DTVR sessions for the clip, and the opt-out URL through sdk.analytics.
    @Test
    public void nielsenDcrDtvrAndOptOut() throws Exception {
        startWithPlugins(plugins(
                "nielsendcr", "{\"app_id\":\"PDCR\",\"app_name\":\"a\",\"app_version\":\"1\",\"sf_code\":\"dcr\",\"channel\":\"ch1\","
                        + "\"mapping\":{\"content\":{\"context\":{\"title\":\"{{TITLE}}\",\"type\":\"content\"}}}}",
                "nielsentvr", "{\"app_id\":\"PTVR\",\"app_name\":\"a\",\"app_version\":\"1\",\"sf_code\":\"tvr\",\"mapping\":{\"program\":\"show\"}}"), null);
        List<AppSdk> sdks = AppSdk.getInstances();
        // The two newest instances are taken as DCR and then TVR, which relies on DCR being
        // created first.
        AppSdk dcr = sdks.get(sdks.size() - 2), tvr = last(sdks);
        // No program metadata comes for a URL clip: DTVR starts once the lookup time is over.
        JalvilixConfig.getInstance().video.metadataLookupTimeout = 0;
        host.sdk.video.load(clipHandle("Clip"), JalvilixGlobals.VideoType.VIDEO_TYPE_URL);
        waitForEndAtRealTime();

        List<String> calls = dcr.getCalls();
        assertEquals("play { \"channelName\" : \"ch1\" }", calls.get(0));
        assertEquals("loadMetadata " + new JSONObject().put("title", "Clip").put("type", "content"), calls.get(1));
        assertStreamPlayheads(calls);
        assertEquals("stop", last(calls));
        // Only the start of TVR's play argument is checked, because its channel value is not set
        // in this config.
        assertTrue(tvr.getCalls().get(0).startsWith("play {\"channelName\":"));
        assertEquals("loadMetadata {\"program\":\"News\"}", tvr.getCalls().get(1));
        assertStreamPlayheads(tvr.getCalls());

        // The first plugin that answers (DCR) gives the URL; a set reaches both.
        assertEquals("nielsenappsdk://1?appid=PDCR", host.sdk.analytics.getNielsenUserOptOutUrl());
        assertTrue(host.sdk.analytics.setNielsenUserOptOutUrl("nielsenappsdk://1"));
        assertTrue(dcr.isOptedOut() && tvr.isOptedOut());
        // After the opt-out, the digit after the scheme flips from 1 to 0.
        assertEquals("nielsenappsdk://0?appid=PDCR", host.sdk.analytics.getNielsenUserOptOutUrl());
    }

    /** Some playhead reports, each a position in the 2 s clip in seconds (not a wall-clock time). */
    private static void assertStreamPlayheads(List<String> calls) {
        // Counts setPlayheadPosition calls. Each value is parsed as whole seconds and must lie
        // between 0 and 2, and there must be at least one.
        int n = 0;
        for (String call : calls) {
            if (call.startsWith("setPlayheadPosition ")) {
                long s = Long.parseLong(call.substring("setPlayheadPosition ".length()));
                assertTrue(call, s >= 0 && s <= 2);
                n++;
            }
        }
        assertTrue(calls.toString(), n > 0);
    }

    // Job 47: Adobe media analytics and Heartbeat v2 (Nielsen through Adobe) track the session and its preroll.
    @Test
    public void adobeAndHeartbeatTrackSession() throws Exception {
        playClip(withPreroll(plugins("adobeExperienceConfig", "{\"adobeAppId\":\"app1\"}",
                "heartbeat", "{\"appId\":\"hb1\",\"isHb2Enabled\":true,\"nielsen\":{\"assetID\":\"{{TITLE}}\",\"channel\":\"ch2\"}}")));
        List<MediaTracker> trackers = Media.getTrackers();
        // The last two trackers, one per plugin, must each open with sessionStart, include the ad
        // break events and end with complete.
        for (MediaTracker t : trackers.subList(trackers.size() - 2, trackers.size())) {
            List<String> names = new ArrayList<>();
            for (MediaTracker.Hit hit : t.getHits()) names.add(hit.name);
            assertEquals("sessionStart", names.get(0));
            assertEquals("Clip", t.getHits().get(0).info.get("media.name"));
            assertEquals("vod", t.getHits().get(0).info.get("media.streamType"));
            assertTrue(names.containsAll(List.of("play", "AdBreakStart", "AdStart", "AdComplete", "AdBreakComplete")));
            assertEquals("complete", last(names));
        }
        // The newest tracker's first hit must carry the Nielsen keys from the heartbeat config,
        // resolved through {{TITLE}}.
        Map<String, String> hb2 = last(trackers).getHits().get(0).metadata;
        assertEquals("Clip", hb2.get("nielsen.assetid"));
        assertEquals("ch2", hb2.get("nielsen.channelName"));
    }

    // Job 52 (and 20): Akamai QoS beacons reach the local collector with the mapping's macros resolved.
    @Test
    public void akamaiQosSendsBeacons() throws Exception {
        recordHits();
        playClip(plugins("akamaiqos", new JSONObject().put("configUrl", url("/hit/qos"))
                .put("mapping", new JSONObject().put("title", "{{TITLE}}").put("type", "{{STREAMTYPE}}"))));
        // Beacons arrive on server threads after playback ends, so the test waits up to 5 s for
        // three of them.
        assertTrue(MediaTestSupport.idleUntil(() -> hits.size() >= 3, 5000));
        List<String> events = new ArrayList<>();
        for (String hit : hits) {
            android.net.Uri uri = android.net.Uri.parse(hit);
            events.add(uri.getQueryParameter("event"));
            assertEquals("Clip", uri.getQueryParameter("title"));
            assertEquals("VOD", uri.getQueryParameter("type"));
        }
        assertEquals(List.of("init", "start", "complete"), events);
        // By the order just checked, the second hit is the start beacon, and its startupTime must
        // be positive.
        assertTrue(Long.parseLong(android.net.Uri.parse(hits.get(1)).getQueryParameter("startupTime")) > 0);
    }

    // Job 43: comScore's native core does not load on the JVM: its Setup swallows the load failure,
    // the configuration calls are dropped, and the first native call (StreamingAnalytics) fails the SDK's start.
    @Test
    public void comScoreStopsAtItsNativeCore() throws Exception {
        try {
            startWithPlugins(plugins("comscore", "{\"c2\":\"1234\",\"appname\":\"ex\"}"), null);
            // This line runs only if startup did not throw. An AssertionError is not caught by the
            // UnsatisfiedLinkError clause, so it fails the test.
            throw new AssertionError("comScore started without its native core");
        } catch (UnsatisfiedLinkError e) {
            boolean fromPlugin = false;
            // The error has to pass through a ComScoreManager frame, which shows the plugin's own
            // call triggered it.
            for (StackTraceElement el : e.getStackTrace()) fromPlugin |= el.getClassName().equals(ComScoreManager.class.getName());
            assertTrue(fromPlugin);
            assertTrue(e.getMessage().contains("StreamingConfiguration.buildNative"));
        }
        // Setup failed, so clearing the controller makes teardown skip pausing and destroying the
        // activity.
        controller = null;
        assertTrue(com.comscore.Analytics.getConfiguration().getPublisherConfigurations().isEmpty());
        assertEquals(null, com.comscore.Analytics.getVersion());
    }

    // Job 44: Conviva's video session reaches the (local HTTPS) gateway named by gatewayUrl.
    @Test
    public void convivaSessionReachesGateway() throws Exception {
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        // Records each request as method, path and body, and answers with an empty JSON object.
        startHttpsServer().createContext("/", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            MediaTestSupport.send(ex, 200, "{}");
        });
        // The Android runtime sets http.agent, which Conviva's heartbeat request reads; the JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; robolectric)");
        playClip(plugins("conviva", new JSONObject().put("customerKey", "ck1")
                .put("gatewayUrl", "https://127.0.0.1:" + gateway.getAddress().getPort())));
        // The list is locked while it is scanned, because handler threads keep adding posts to it.
        assertTrue(MediaTestSupport.idleUntil(() -> {
            synchronized (posts) {
                for (String p : posts) if (p.contains("Clip")) return true;
            }
            return false;
        }, 10000));
        String session = null;
        // When several posts mention the clip, the last one is kept.
        for (String p : posts) if (p.contains("Clip")) session = p;
        assertTrue(session, session.startsWith("POST /0/wsg "));
        // The JSON body starts at the first '{' after the method and path prefix.
        JSONObject hb = new JSONObject(session.substring(session.indexOf('{')));
        assertEquals("CwsSessionHb", hb.getString("t"));
        assertEquals("Clip", hb.getString("an"));
        assertEquals("ck1", hb.getString("cid"));
        assertEquals("VOD", hb.getJSONObject("tags").getString("c3.cm.contentType"));
    }

    // Job 51: the health pixel (rate from its config URL, then load/start pixels with the anvack), redirected
    // from its fixed *.example host to the local server on the test side.
    @Test
    public void healthPixelReportsLoadAndStart() throws Exception {
        redirectExampleHosts();
        // The port is set only now, so the redirect applies to this test's requests alone.
        System.setProperty(HEALTH_PORT, String.valueOf(server.getAddress().getPort()));
        // A rate of 1 is served from the config URL before any pixel is sent.
        server.createContext("/healthanalytics-mobile.json", ex -> MediaTestSupport.send(ex, 200, "{\"rate\":1}"));
        server.createContext("/pixel.png", ex -> {
            hits.add(ex.getRequestURI().toString());
            MediaTestSupport.send(ex, 200, "");
        });
        // No plugin is configured, so the pixels come without any plugin section.
        playClip(plugins());
        assertTrue(MediaTestSupport.idleUntil(() -> hits.size() >= 2, 5000));
        List<String> events = new ArrayList<>();
        for (String hit : hits) {
            android.net.Uri uri = android.net.Uri.parse(hit);
            events.add(uri.getQueryParameter("event"));
            assertEquals("test-key", uri.getQueryParameter("anvack"));
            assertEquals(SdkInfo.SDK_VERSION, uri.getQueryParameter("player_version"));
            // A successful load and start carry no error_code parameter.
            assertEquals(null, uri.getQueryParameter("error_code"));
        }
        assertEquals(List.of("load", "start"), events);
    }

    // Job 51: videoView pings: the stream's VAST metadata names the videoView URL; PingTracker asks
    // HttpPinger to GET it with init/ct while content plays.
    @Test
    public void videoViewPingReachesServer() throws Exception {
        recordHits();
        String base = url("");
        server.createContext("/vastmeta", ex -> MediaTestSupport.send(ex, 200,
                "[{\"tracking\":[{\"type\":\"videoView\",\"url\":\"" + base + "/hit/vv?id=7\"}]}]"));
        // Encodes the JSON naming vast_meta_url without line wraps or padding. The result is
        // placed in the playlist's cue tag below.
        String cue = Base64.encodeToString(new JSONObject().put("vast_meta_url", base + "/vastmeta").toString().getBytes(),
                Base64.NO_WRAP | Base64.NO_PADDING);
        // The segment paths are absolute paths, so they resolve against the playlist's host to the
        // media server's files.
        server.createContext("/ssai/index.m3u8", ex -> MediaTestSupport.send(ex, 200, "#EXTM3U\n#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:1.0,\n/media/hls/seg0.ts\n"
                + "#EXTINF:1.0,\n/media/hls/seg1.ts\n#EXT-X-JALVILIX-STREAM-CUE:ctx=vast,json=" + cue + "\n#EXT-X-ENDLIST\n"));
        startWithPlugins(plugins(), null);
        // The flag is set on the config singleton after startup but before load, so this load is
        // the one it affects.
        JalvilixConfig.getInstance().video.isAdvancedVodExperienceEnabled = true;
        host.sdk.video.load(new JSONObject().put("url", base + "/ssai/index.m3u8").put("isVod", true)
                .put("video_format", "hls").toString(), JalvilixGlobals.VideoType.VIDEO_TYPE_URL);
        waitForEndAtRealTime();
        assertTrue(MediaTestSupport.idleUntil(() -> !hits.isEmpty(), 3000));
        // Exactly one ping is expected, with init=1 and ct=0 appended to the URL from the VAST
        // metadata.
        assertEquals(List.of("/hit/vv?id=7&init=1&ct=0"), hits);
    }

    // Job 51: PingTracker's schedule: content seconds only (ads and seeks not counted), thresholds 0, 5, 10 ...
    @Test
    public void pingScheduleCountsWatchedContentOnly() throws Exception {
        recordHits();
        startWithPlugins(plugins(), clipHandle("Clip"));  // a loaded video starts the session's pinger
        assertTrue(waitForEvent("video VIDEO_STARTED", 20000));
        // This tracker is built directly and fed by hand, apart from the one the loaded video
        // started.
        PingTracker tracker = new PingTracker();
        Bundle smart = new Bundle();
        smart.putString("type", "videoView");
        smart.putString("url", url("/hit/p?v=1"));
        // A videoView smart-XML event gives the tracker the URL it will ping.
        tracker.onEvent(SdkInfo.PlayerEvent.EVENT_SMART_XML, smart);
        for (long ts = 400; ts <= 6000; ts += 400) tick(tracker, ts, false);   // 6 s content: pings at 0 and 5 s
        tick(tracker, 6400, true);                                          // ad time is not counted
        tick(tracker, 60000, false);                                        // a seek only moves the reference
        for (long ts = 60400; ts <= 64800; ts += 400) tick(tracker, ts, false);  // 4.8 s more: short of 10
        assertTrue(MediaTestSupport.idleUntil(() -> hits.size() >= 2, 3000));
        // The extra 300 ms gives any unexpected third ping time to arrive before the exact
        // comparison.
        Thread.sleep(300);
        assertEquals(List.of("/hit/p?v=1&init=1&ct=0", "/hit/p?v=1&init=0&ct=5"), hits);
    }

    /**
     * Builds a VIDEO_PLAYHEAD bundle with the timestamp in ms and whether an ad is playing, and
     * passes it straight to the tracker.
     */
    private static void tick(PingTracker tracker, long ts, boolean ad) {
        Bundle b = new Bundle();
        b.putLong("ts", ts);
        b.putBoolean("curIsAd", ad);
        tracker.onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, b);
    }

    // Job 20: MacroManager's rules: values taken from the loaded video, VAST moat ad ids by position,
    // derived-metadata lookup and dropped empties in mappings, live stream type, Nielsen ad load type.
    @Test
    public void macroRules() throws Exception {
        startWithPlugins(plugins(), null);
        // The MacroManager is built on its own and fed events directly, so only the bundles below
        // shape its values.
        MacroManager macros = new MacroManager();
        Bundle load = new Bundle();
        load.putString("playURL", "http://v/1.mp4");
        load.putString("def_title", "Title A");
        load.putString("videoJson", "{\"video_type\":\"1\",\"duration\":95,\"upload_id\":\"up9\",\"derived_metadata\":{\"show\":\"News\",\"none\":\"\"}}");
        macros.onDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "", load);
        // A duration of 95 s gives 95000 for COMSCORE_CLIP_LENGTH, upload_id gives CHANNEL_ID, and
        // video_type "1" gives VOD.
        assertEquals("Title A|http://v/1.mp4|VOD|95000|up9", macros.replaceMacros("{{TITLE}}|{{VIDEO_URL}}|{{STREAMTYPE}}|{{COMSCORE_CLIP_LENGTH}}|{{CHANNEL_ID}}"));

        Bundle vast = new Bundle();
        vast.putString("vast", "{\"pars\":[{\"name\":\"x\",\"value\":\"9\"},{\"name\":\"MOAT\",\"value\":\"11;22\"}]}");
        macros.onEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD, vast);
        // The MOAT value "11;22" is split at ';' by position into network 11 and advertiser 22.
        // The campaign has no third part and resolves empty.
        assertEquals("11/22/", macros.replaceMacros("{{NETWORK_ID}}/{{ADVERTISER_ID}}/{{CAMPAIGN_ID}}"));

        HashMap<String, String> expected = new HashMap<>();
        expected.put("program", "News");
        expected.put("c", "Title A-VOD");
        // "program":"show" is looked up in derived_metadata and gives News. "gone" points at an
        // empty value and "empty" is empty itself, so both keys are dropped.
        assertEquals(expected, macros.buildMacrosFromJson(new JSONObject()
                .put("program", "show").put("c", "{{TITLE}}-{{STREAMTYPE}}").put("gone", "none").put("empty", "")));

        load.putString("videoJson", "{\"video_type\":\"2\",\"duration\":95}");
        macros.onDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "", load);
        // video_type "2" gives Live, and the clip length then resolves to 0 even though the
        // duration is still 95.
        assertEquals("Live 0", macros.replaceMacros("{{STREAMTYPE}} {{COMSCORE_CLIP_LENGTH}}"));

        Bundle program = new Bundle();
        program.putString("metaDataString", new JSONObject().put("event", new JSONObject().put("custom_metadata_map",
                new JSONObject().put("dai_rules", new JSONArray().put("no_network_dai").put("no_local_dai")))).toString());
        macros.onDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "", program);
        // Both DAI rules together give load type 1, while no_network_dai alone gives 2 below.
        assertEquals("1", macros.replaceMacros("{{NIELSEN_AD_LOAD_TYPE}}"));
        program.putString("metaDataString", "{\"event\":{\"custom_metadata_map\":{\"dai_rules\":[\"no_network_dai\"]}}}");
        macros.onDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "", program);
        assertEquals("2", macros.replaceMacros("{{NIELSEN_AD_LOAD_TYPE}}"));
    }
}
