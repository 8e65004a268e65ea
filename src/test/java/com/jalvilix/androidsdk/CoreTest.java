/*
 * Exercises the SDK core through the test host and a local HTTP server. It covers config parsing
 * and runtime section toggles, event delivery order, view binding, feed fetching, the activity
 * lifecycle, the user agent, log gating, encryption and the error raised without a config. Most
 * tests call startHost, then poll host.events, a list of event strings matched by prefix, which
 * lines and indexOf read under its lock. Other tests build the config directly with init and read
 * the JSON tree from toJSON, which reflects later toggles. Tests that change static state save it
 * and restore it in finally: the log level, the user agent and the config instance.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.Plugin;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.player.PlayerSession;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** SDK core: configuration, SDK start and events, view binding, feeds, lifecycle, user agent. */
public class CoreTest extends HostTestBase {

    /**
     * Every event starting with prefix, in arrival order; the lock on host.events keeps listener
     * threads from appending during the scan.
     */
    private List<String> lines(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix)) out.add(e);
        }
        return out;
    }

    /**
     * Index of the first event starting with prefix, or -1 when none matches; callers compare
     * indexes, so a missing event ranks before any that was found.
     */
    private int indexOf(String prefix) {
        synchronized (host.events) {
            for (int i = 0; i < host.events.size(); i++) if (host.events.get(i).startsWith(prefix)) return i;
        }
        return -1;
    }

    // Job 1: the host's key, secret and config JSON become the SDK's configuration; user info from location.
    @Test
    public void configFromHost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and sets a GPS last-known fix, so the config's user info can read
        // latitude 40.5 and longitude -74.25 back as strings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.5);
        loc.setLongitude(-74.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);

        // The video API URL keeps its {{VIDEO_ID}} token verbatim; the restrictions block enables
        // one authorization kind, and the other stays off.
        String config = "{\"api\":{\"video\":\"" + url("/v/{{VIDEO_ID}}") + "\"},"
                + "\"plugins\":{\"conviva\":{\"customerKey\":\"ck1\"}},"
                + "\"restrictions\":{\"authorizations\":{\"tve\":\"yes\"}}}";
        startHost(config, null, null);
        JalvilixConfig cfg = JalvilixConfig.getInstance();

        assertEquals("test-key", cfg.anvack);
        assertEquals("test-secret", cfg.secKey);
        assertEquals(url("/v/{{VIDEO_ID}}"), cfg.api.getParam("video"));
        // A key absent from the api section reads as its placeholder in brackets, here [tve].
        assertEquals("[tve]", cfg.api.getParam("tve"));
        assertTrue(cfg.plugin.isActive(Plugin.conviva));
        assertEquals("ck1", cfg.conviva.getParam("customerKey"));
        assertFalse(cfg.plugin.isActive(Plugin.dfp));
        assertTrue(cfg.access.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve));
        assertFalse(cfg.access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd));

        // Plugin on/off and params at run time, seen in the live JSON.
        assertFalse(cfg.dfp.setParam("server_url", "x"));
        assertTrue(cfg.dfp.setPluginEnabled(true));
        assertTrue(cfg.plugin.isActive(Plugin.dfp));
        assertTrue(cfg.dfp.setParam("server_url", "http://ads.test/"));
        assertEquals("http://ads.test/", JalvilixConfig.toJSON().getJSONObject("plugins").getJSONObject("dfp").getString("server_url"));
        assertTrue(cfg.dfp.setPluginEnabled(false));
        assertFalse(cfg.plugin.isActive(Plugin.dfp));

        assertEquals("40.5", cfg.userInfo.getUserInfo(JalvilixConfig.UserInfo.latitude));
        assertEquals("-74.25", cfg.userInfo.getUserInfo(JalvilixConfig.UserInfo.longitude));
        assertNotNull(cfg.userInfo.getUserInfo(JalvilixConfig.UserInfo.deviceId));
    }

    // Job 2: SDK created by the host; video and data events arrive in the order they happen.
    @Test
    public void eventsReachHostInOrder() throws Exception {
        startHost(null, url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_PLAYLIST_COMPLETED", 15000));
        // SDK_READY is queued while VIDEO_LOAD_STARTED is dispatched on the loading thread: only their
        // order against the later, queued events is fixed.
        assertTrue(indexOf("data SDK_READY") < indexOf("data VIDEO_LOAD_SUCCESS"));
        String[] order = {"data VIDEO_LOAD_STARTED", "data VIDEO_LOAD_SUCCESS", "video VIDEO_PREPARED",
                "video VIDEO_STARTED", "video VIDEO_ENDED", "video VIDEO_PLAYLIST_COMPLETED"};
        // Each listed event must sit at a higher index than the one before; a missing event gives
        // -1 and fails.
        int last = -1;
        for (String p : order) {
            int i = indexOf(p);
            assertTrue(p + " after the previous one: " + host.events, i > last);
            last = i;
        }
        // Positions are parsed from each playhead line's position=N field and must never decrease;
        // equal consecutive positions pass.
        long prev = -1;
        List<String> heads = lines("video VIDEO_PLAYHEAD");
        assertFalse(heads.isEmpty());
        for (String h : heads) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("position=(\\d+)").matcher(h);
            assertTrue(h, m.find());
            long t = Long.parseLong(m.group(1));
            assertTrue("playhead went back: " + heads, t >= prev);
            prev = t;
        }
    }

    // Job 2 (fault): a burst of published events reaches the listener in publish order.
    @Test
    public void publishedEventsKeepOrder() throws Exception {
        startHost(null, null, null);
        assertTrue(waitForEvent("data SDK_READY", 5000));
        // Publishes 300 data events back to back from the test thread; each bundle's seq is its
        // publish index.
        for (int i = 0; i < 300; i++) {
            Bundle b = new Bundle();
            b.putInt("seq", i);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_BEACON_INFO, "seq", b);
        }
        // Delivery is asynchronous, so the test polls until all 300 have arrived before checking
        // their order.
        assertTrue(MediaTestSupport.idleUntil(() -> lines("data NEW_BEACON_INFO").size() == 300, 10000));
        List<String> got = lines("data NEW_BEACON_INFO");
        for (int i = 0; i < 300; i++) {
            // Matching seq=i followed by } means that, for example, seq=1 cannot match seq=10 or
            // seq=100.
            assertTrue("event " + i + " out of order: " + got.get(i), got.get(i).contains("seq=" + i + "}"));
        }
    }

    // Job 3: initPlayer binds the view: session, UI manager on the control bar, events back to the host.
    @Test
    public void initPlayerBindsView() throws Exception {
        startHost(null, null, null);
        PlayerSession session = host.sdk.video.getVideoSession();
        assertNotNull(session);
        // The host's player UI becomes the SDK's ui, and the session is the first registered video
        // listener and the first event handler.
        assertEquals(host.playerUI, host.sdk.ui);
        JalvilixSdkImpl impl = (JalvilixSdkImpl) host.sdk;
        assertEquals(session, impl.videoEventListeners.get(0));
        assertEquals(session, impl.eventHandlers.get(0));
        assertTrue(waitForEvent("data SDK_READY", 5000));

        // Clicking the visible fullscreen button must raise a fullscreen event, matched by prefix,
        // whose text carries the isFullScreenOn flag.
        View full = host.playerUI.findViewById(com.jalvilix.androidsdk.R.id.fullscreenButton);
        assertEquals(View.VISIBLE, full.getVisibility());
        full.performClick();
        assertTrue(waitForEvent("video VIDEOVIEW_FULLSCREEN_", 5000));
        assertTrue(lines("video VIDEOVIEW_FULLSCREEN_").get(0).contains("isFullScreenOn="));
    }

    // Job 16: MCP feeds from a local server, one MCP_FEED_READY per URL; close() stops the SDK.
    @Test
    public void mcpFeedsAndClose() throws Exception {
        // Echoes the request path as JSON so each ready event can be tied to its URL; /missing
        // always answers 404.
        server.createContext("/feed/", ex -> MediaTestSupport.send(ex, 200, "{\"feed\":\"" + ex.getRequestURI().getPath() + "\"}"));
        server.createContext("/missing", ex -> MediaTestSupport.send(ex, 404, ""));
        startHost(null, null, null);
        assertTrue(waitForEvent("data SDK_READY", 5000));

        assertTrue(host.sdk.jalvilix.getMCPFeed(url("/feed/a")));
        assertTrue(waitForEvent("data MCP_FEED_READY", 10000));
        // The three URLs, with the 404 one in the middle, bring the total to three ready events:
        // one from the single fetch and two from the list. So the failed URL sends none, and the
        // others keep list order.
        assertTrue(host.sdk.jalvilix.getMCPFeed(new ArrayList<>(Arrays.asList(url("/feed/b"), url("/missing"), url("/feed/c")))));
        assertTrue(MediaTestSupport.idleUntil(() -> lines("data MCP_FEED_READY").size() == 3, 15000));
        List<String> feeds = lines("data MCP_FEED_READY");
        assertTrue(feeds.get(0).contains("url=" + url("/feed/a")) && feeds.get(0).contains("{\"feed\":\"/feed/a\"}"));
        assertTrue(feeds.get(1).contains("url=" + url("/feed/b")));
        assertTrue(feeds.get(2).contains("url=" + url("/feed/c")));

        // After close, a new feed request is rejected and returns false.
        assertTrue(host.sdk.jalvilix.close());
        assertFalse(host.sdk.jalvilix.getMCPFeed(url("/feed/d")));
    }

    // Job 17: onPause/onResume pause and resume playback, onBackPressed keeps it, onDestroy closes the SDK.
    @Test
    public void lifecycle() throws Exception {
        startHost(null, url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_STARTED", 15000));
        controller.pause();
        assertTrue(waitForEvent("video VIDEO_PAUSED", 5000));
        controller.resume();
        assertTrue(waitForEvent("video VIDEO_RESUMED", 5000));
        // A back press keeps playback going, so the clip still reaches VIDEO_ENDED.
        host.onBackPressed();
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));

        JalvilixSdkImpl impl = (JalvilixSdkImpl) host.sdk;
        // Pausing, stopping and destroying the activity closes the SDK: running turns false, the
        // video listeners are cleared, and feed requests return false.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(impl.running);
        assertTrue(impl.videoEventListeners.isEmpty());
        assertFalse(host.sdk.jalvilix.getMCPFeed(url("/feed/x")));
    }

    // Job 18: setUserAgent reaches the SDK's requests (here the feed request) at the local server.
    @Test
    public void userAgentReachesServer() throws Exception {
        List<String> agents = new CopyOnWriteArrayList<>();
        server.createContext("/ua/feed", ex -> {
            agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
            MediaTestSupport.send(ex, 200, "{}");
        });
        // The default proxy user agent is a static, process-wide value, so it is saved here and
        // restored in finally for later tests.
        String before = JalvilixNetwork.proxyServerUserAgent;
        try {
            startHost(null, null, null);
            assertTrue(waitForEvent("data SDK_READY", 5000));
            host.sdk.jalvilix.getMCPFeed(url("/ua/feed"));
            assertTrue(waitForEvent("data MCP_FEED_READY", 10000));
            host.sdk.network.setUserAgent("HostAgent/1.0");
            host.sdk.jalvilix.getMCPFeed(url("/ua/feed"));
            assertTrue(MediaTestSupport.idleUntil(() -> agents.size() == 2, 10000));
            // The first request carries the SDK's default agent prefix; after setUserAgent, the
            // second carries exactly the host's string.
            assertTrue(agents.toString(), agents.get(0).startsWith("ANVSDK Android/6.3.1"));
            assertEquals("HostAgent/1.0", agents.get(1));
        } finally {
            JalvilixNetwork.proxyServerUserAgent = before;
        }
    }

    // Job 1 (fault): enabling/disabling sections off "plugins/": api/, restrictions/authorizations/, adobeExperienceConfig.
    @Test
    public void pluginSectionsOnOff() throws Exception {
        // Built from an empty JSON object, so the sections below start inactive; root is the tree
        // from toJSON, and the asserts see it change as sections toggle.
        JalvilixConfig cfg = JalvilixConfig.init(RuntimeEnvironment.getApplication(), "k", "s", new JSONObject());
        JSONObject root = JalvilixConfig.toJSON();

        assertFalse(cfg.api.isActive());
        assertTrue(cfg.api.setPluginEnabled(true));
        // Enabling the api section fills it with placeholders, such as [video].
        assertEquals("[video]", root.getJSONObject("api").getString("video"));
        assertTrue(cfg.api.setParam("video", "http://h/v"));
        // Disabling removes the api key from the tree, and reads return null. Re-enabling brings
        // back the value set earlier. Enabling a section that is already on returns false.
        assertTrue(cfg.api.setPluginEnabled(false));
        assertFalse(root.has("api"));
        assertNull(cfg.api.getParam("video"));
        assertTrue(cfg.api.setPluginEnabled(true));
        assertEquals("http://h/v", cfg.api.getParam("video"));
        assertFalse(cfg.api.setPluginEnabled(true));

        // The access section maps to the auth plugin; setAuthParams is refused until that plugin
        // is enabled, then writes yes under restrictions/authorizations.
        assertFalse(cfg.plugin.isActive(Plugin.auth));
        assertFalse(cfg.access.setAuthParams(JalvilixConfig.AuthParams.mvpd, true));
        assertTrue(cfg.access.setPluginEnabled(true));
        assertTrue(cfg.plugin.isActive(Plugin.auth));
        assertTrue(cfg.access.setAuthParams(JalvilixConfig.AuthParams.mvpd, true));
        assertTrue(cfg.access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd));
        assertEquals("yes", root.getJSONObject("restrictions").getJSONObject("authorizations").getString("mvpd"));

        assertTrue(cfg.adobeExperienceConfig.setPluginEnabled(true));
        assertTrue(cfg.plugin.isActive(Plugin.adobeExperience));
        assertTrue(root.getJSONObject("plugins").has("adobeExperienceConfig"));
        assertTrue(cfg.cloudVideoAnalytics.setPluginEnabled(true));
        assertTrue(cfg.plugin.isActive(Plugin.cloudvideoanalytics));

        // Camel-case and underscore keys are written under both spellings; a blocked section refuses.
        assertTrue(cfg.conviva.setPluginEnabled(true));
        assertTrue(cfg.conviva.setParam("gatewayUrl", "http://g"));
        assertEquals("http://g", cfg.conviva.getParam("gateway_url"));
        assertTrue(cfg.conviva.setParam("is_live", "true"));
        assertEquals("true", cfg.conviva.getParam("isLive"));
        // Once isBlocked is true, any further param for that section is refused.
        assertTrue(cfg.conviva.setParam("isBlocked", "true"));
        assertFalse(cfg.conviva.setParam("customerKey", "z"));
    }

    // Job 1 (fault): unset params read as "[NAME]" placeholders; values given in the config are kept.
    @Test
    public void defaultPlaceholders() throws Exception {
        // The default JSON for this param class holds seven keys, each reading as its name in
        // brackets.
        JSONObject d = JalvilixConfig.createDefaultJSON(JalvilixConfig.ComscoreParam.class);
        assertEquals(7, d.length());
        assertEquals("[c2]", d.getString("c2"));
        // A value given in the config wins over the placeholder, while keys left out still read as
        // placeholders.
        JalvilixConfig cfg = JalvilixConfig.init(RuntimeEnvironment.getApplication(), "k", "s",
                new JSONObject("{\"plugins\":{\"comscore\":{\"c2\":\"123\"}}}"));
        assertEquals("123", cfg.comscore.getParam("c2"));
        assertEquals("[c3]", cfg.comscore.getParam("c3"));
        // A disabled plugin reads nothing; once enabled it reads its placeholders.
        assertNull(cfg.freewheel.getParam("server_url"));
        assertTrue(cfg.freewheel.setPluginEnabled(true));
        assertEquals("[server_url]", cfg.freewheel.getParam("server_url"));
    }

    // Job 1 (fault): JalvilixConfig.logLevel gates AnvtLog lines by severity.
    @Test
    public void logLevelGatesLines() {
        int saved = JalvilixConfig.logLevel;
        try {
            ShadowLog.clear();
            // At warning level, debug and info lines are dropped while warning and error lines are
            // kept; lowering the level to debug lets debug lines through, each prefixed with
            // [ANVT].
            JalvilixConfig.logLevel = JalvilixConfig.LogLevel.warning.ordinal();
            AnvtLog.d("CoreT", "d1");
            AnvtLog.i("CoreT", "i1");
            AnvtLog.w("CoreT", "w1");
            AnvtLog.e("CoreT", "e1");
            JalvilixConfig.logLevel = JalvilixConfig.LogLevel.debug.ordinal();
            AnvtLog.d("CoreT", "d2");
            StringBuilder sb = new StringBuilder();
            // Each item is rendered as its numeric priority followed by its message, so a check
            // like Log.WARN + "[ANVT] w1" tests both level and text.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CoreT")) sb.append(item.type).append(item.msg).append('|');
            String got = sb.toString();
            assertFalse(got, got.contains("d1") || got.contains("i1"));
            assertTrue(got, got.contains(Log.WARN + "[ANVT] w1") && got.contains(Log.ERROR + "[ANVT] e1"));
            assertTrue(got, got.contains(Log.DEBUG + "[ANVT] d2"));
        } finally {
            JalvilixConfig.logLevel = saved;
        }
    }

    // Util (fault): encryptData with a string key sends its random IV ahead of the ciphertext
    @Test
    public void encryptedDataDecryptsWithItsIv() throws Exception {
        String key = "0123456789abcdef";
        byte[] sent = UtilityFunctions.encryptData("hello".getBytes(), key);
        // The first 16 bytes of the output are the IV and the rest is ciphertext; decrypting the
        // rest with the same key and that IV must give back hello.
        byte[] plain = UtilityFunctions.decrypt(Arrays.copyOfRange(sent, 16, sent.length), key.getBytes(), Arrays.copyOf(sent, 16));
        assertEquals("hello", new String(plain));
    }

    // Job 2 (fault): getInstance before JalvilixConfig.init throws.
    @Test
    public void getInstanceWithoutConfigThrows() throws Exception {
        // Clears the config singleton by reflection and restores it in finally, so later tests
        // keep their config.
        Field f = JalvilixConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object saved = f.get(null);
        f.set(null, null);
        try {
            // Both listeners accept everything; creating the SDK with no config must throw, with a
            // message that names JalvilixConfig.
            JalvilixSDK.getInstance(RuntimeEnvironment.getApplication(), (e, b) -> true, (e, s, b) -> true);
            fail("no exception");
        } catch (JalvilixSDKException expected) {
            assertTrue(expected.getMessage().contains("JalvilixConfig"));
        } finally {
            f.set(null, saved);
        }
    }
}
