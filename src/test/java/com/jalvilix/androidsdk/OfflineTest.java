/*
 * Drives the SDK's offline API end to end. Before each test it resets the static download stack by
 * reflection and starts a local backend that resolves ids 7001 to 7003 from a temporary catalogue.
 * The host is then launched with that backend's API templates. The SDK's service start intents are
 * fed by hand to a single JalvilixDownloadService controller inside until, which also drives the
 * looper. Downloads therefore advance only while a test waits in until or idleUntil. A second
 * server holds back repeat requests for /slow/ paths until the release latch opens, which keeps an
 * mp4 download in flight on demand.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.api.OfflineDownloadAPI;
import com.jalvilix.androidsdk.integration.impl.JalvilixDownloadService;
import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Offline downloads through sdk.offline and the app's download service, against the backend stand-in. */
public class OfflineTest extends HostTestBase {

    private backend.BackendServer backend;
    /** Serves clip.mp4 under /slow/: the first request of a path (the SDK's session fetch) at once, later ones after release. */
    private HttpServer slow;
    /**
     * The latch is opened either by the test itself or in stopBackend, so no handler thread stays
     * parked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<JalvilixDownloadService> service;
    /**
     * Incremented once per delivered intent, so every startCommand gets a distinct start id.
     */
    private int startId;

    @Before
    public void freshDownloadStack() throws Exception {
        // The download manager, cache and the service's manager helper are process-wide statics:
        // each test starts from its own (fresh app directory).
        if (JalvilixMediaCache.cache != null) JalvilixMediaCache.cache.release();
        for (String name : new String[] {"databaseProvider", "cache", "downloadManager", "downloadDirectory"}) {
            setStatic(JalvilixMediaCache.class, name, null);
        }
        // DownloadService keeps its manager helpers in a static map. Clearing it makes the service
        // build a new helper around the freshly created manager instead of reusing the one from
        // the last test.
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        byte[] clip = Files.readAllBytes(new File("src/test/resources/media/clip.mp4").toPath());
        // The merge returns the new count for the path. The first request for /slow/a.mp4 gets 1
        // and is served at once, while the second gets 2 and waits on the latch.
        Map<String, Integer> seen = new java.util.concurrent.ConcurrentHashMap<>();
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives every request its own thread, so a handler blocked on the latch does
        // not hold up other requests behind it.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/slow/", ex -> {
            if (seen.merge(ex.getRequestURI().getPath(), 1, Integer::sum) > 1) {
                try {
                    // The wait is capped at 10 s, after which the clip is sent anyway, so a test
                    // that never opens the latch still finishes.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            MediaTestSupport.send(ex, 200, clip);
        });
        slow.start();
        String slowBase = "http://127.0.0.1:" + slow.getAddress().getPort();
        File catalog = File.createTempFile("catalog", ".json");
        // Ids 7002 and 7003 point at different /slow/ paths, so each has its own request count and
        // both can be held back at the same time.
        catalog.deleteOnExit();
        Files.write(catalog.toPath(), new JSONObject().put("videos", new JSONObject()
                .put("7001", video("m3u8-variant", url("/media/hls/index.m3u8")))
                .put("7002", video("mp4", slowBase + "/slow/a.mp4"))
                .put("7003", video("mp4", slowBase + "/slow/b.mp4"))).toString().getBytes());
        // The backend is given the same key and secret that startHost puts into the intent.
        backend = new backend.BackendServer(catalog, null, "test-key", "test-secret").start(0);
    }

    @After
    public void stopBackend() {
        // The service goes first, so it is not left working while the backend shuts down.
        if (service != null) service.destroy();
        backend.stop();
        // Opening the latch frees any handler thread still parked on it before the slow server
        // closes.
        release.countDown();
        slow.stop(0);
    }

    private static JSONObject video(String format, String url) throws Exception {
        return new JSONObject().put("title", "Offline clip").put("duration", 2)
                .put("published_urls", new org.json.JSONArray().put(new JSONObject().put("format", format).put("embed_url", url)));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void startOfflineHost() throws Exception {
        // The config carries only the API templates. Input and type are null, so nothing loads
        // when the host starts.
        startHost(new JSONObject().put("api", new JSONObject(backend.apiTemplates())).toString(), null, null);
        host.sdk.offline.startService(JalvilixDownloadService.class);
        // Requirements with no flags set asks for no network type, charging or idle state, so
        // downloads run whatever connectivity Robolectric reports.
        host.sdk.offline.setRequirements(new Requirements(0));
    }

    /** Hands the service intents the SDK started to the download service (Robolectric runs none itself). */
    private void deliver() {
        Intent i;
        // Each call removes one pending intent, so the loop delivers every intent queued since the
        // last poll.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only the first intent creates the service, and later intents reuse it, so one
            // service instance handles the whole test.
            if (service == null) service = Robolectric.buildService(JalvilixDownloadService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    private boolean until(java.util.function.BooleanSupplier done, long ms) throws Exception {
        // Pending intents are delivered before every check, so work started during the previous
        // looper step reaches the service at the next poll.
        return MediaTestSupport.idleUntil(() -> {
            deliver();
            return done.getAsBoolean();
        }, ms);
    }

    private OfflineVideo asset(String id) {
        // Returns null when the id is not listed, which the delete test relies on to see removal.
        for (OfflineVideo v : host.sdk.offline.offlineAssetList()) if (v.assetId.equals(id)) return v;
        return null;
    }

    private boolean completed(String id) {
        OfflineVideo v = asset(id);
        return v != null && v.state == OfflineVideo.OfflineVideoState.STATE_COMPLETED;
    }

    // Job 31: download an HLS asset named by id, list it, pause/resume all, delete it.
    @Test
    public void downloadsListsPausesAndDeletesAnAsset() throws Exception {
        startOfflineHost();
        host.sdk.offline.downloadAsset("7001");
        assertTrue(until(() -> completed("7001"), 15000));
        assertTrue(backend.requestLog().contains("POST /api/video/7001 -> 200"));
        assertTrue(hasEvent("data OFFLINE_VIDEO_DOWNLOAD_EVENT Offline"));
        OfflineVideo v = asset("7001");
        long size = 0;
        // The download is expected to hold exactly the playlist and the two segment files, so its
        // byte count must equal their summed sizes.
        for (String f : new String[] {"index.m3u8", "seg0.ts", "seg1.ts"}) size += new File("src/test/resources/media/hls/" + f).length();
        DownloadManager dm = OfflineDownloadAPI.getDownloadManager(host);
        assertEquals(size, dm.getDownloadIndex().getDownload("7001").getBytesDownloaded());
        assertEquals(100f, v.progress, 0);
        assertEquals(-1, v.licenseExpirationData);
        // isDownloading can still report true for a short while after the state turns completed,
        // so the test waits for it instead of asserting at once.
        assertTrue(until(() -> !host.sdk.offline.isDownloading("7001"), 3000));
        assertNull(host.sdk.offline.decodePlaybackDuration("7001"));

        host.sdk.offline.pauseAllDownloading();
        assertTrue(until(dm::getDownloadsPaused, 3000));
        host.sdk.offline.resumeAllDownloading();
        assertTrue(until(() -> !dm.getDownloadsPaused(), 3000));

        host.sdk.offline.deleteAsset("7001");
        // The list update and the removal event may land on different looper steps, so the test
        // waits for both.
        assertTrue(until(() -> asset("7001") == null && hasEvent("data OFFLINE_VIDEO_DOWNLOAD_REMOVED"), 5000));
        assertTrue(hasEvent("data OFFLINE_VIDEO_DOWNLOAD_REMOVED Offline Bundle[{offlineVideo={\"assetId\":\"7001\""));
    }

    // Job 32: the downloaded asset plays by id with the backend and the media server gone.
    @Test
    public void playsDownloadedAssetWithoutNetwork() throws Exception {
        startOfflineHost();
        host.sdk.offline.downloadAsset("7001");
        assertTrue(until(() -> completed("7001"), 15000));
        backend.stop();
        List<String> hits = new java.util.concurrent.CopyOnWriteArrayList<>();
        // From here every /media/ request gets a 503 and is recorded, so any segment that did not
        // come from the download cache would show up in hits.
        server.removeContext("/media/");
        server.createContext("/media/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            MediaTestSupport.send(ex, 503, "");
        });
        host.sdk.video.load("7001", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_OFFLINE);
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        assertTrue(hasEvent("video VIDEO_PREPARED Bundle[{duration=2000"));
        assertTrue(host.events.toString(), host.events.stream().anyMatch(e -> e.matches("video VIDEOVIEW_SIZE_CHANGED .*height=48.*width=64.*")));
        // Segments come from the cache; only the player's CDN-metadata side fetch of the playlist goes out (and fails).
        assertTrue(hits.toString(), hits.stream().allMatch(h -> h.endsWith("/index.m3u8")));
    }

    // Job 31 (rule): with a parallel limit of 1 the second download waits queued until the first ends.
    @Test
    public void parallelLimitQueuesTheSecondDownload() throws Exception {
        startOfflineHost();
        host.sdk.offline.setMaxParallelsDownload(1);
        assertEquals(1, host.sdk.offline.getMaxParallelsDownload());
        host.sdk.offline.downloadAsset("7002");
        assertTrue(until(() -> asset("7002") != null, 10000));
        host.sdk.offline.downloadAsset("7003");
        // The first /slow/b path... rather, 7002's first request passes and its second blocks on
        // the latch, which keeps 7002 in STATE_DOWNLOADING and the single slot taken.
        assertTrue(until(() -> asset("7003") != null && asset("7002").state == OfflineVideo.OfflineVideoState.STATE_DOWNLOADING, 10000));
        // A condition that is never true just runs the looper for 300 ms, so 7003 must still be
        // queued after the download stack has had time to act.
        MediaTestSupport.idleUntil(() -> false, 300);
        assertEquals(OfflineVideo.OfflineVideoState.STATE_QUEUED, asset("7003").state);
        // A queued asset still counts as downloading for isDownloading.
        assertTrue(host.sdk.offline.isDownloading("7003"));
        // Opening the latch lets 7002's blocked request finish, which frees the slot for 7003.
        release.countDown();
        assertTrue(until(() -> completed("7002") && completed("7003"), 10000));
        // 7003 holds as many bytes as the full clip file, so the queued download fetched it
        // completely.
        assertEquals(new File("src/test/resources/media/clip.mp4").length(), asset("7003").bytes);
    }

    // Job 31 (rules): OfflineVideo JSON round trip, state codes, and the licence fields of a download without DRM.
    @Test
    public void offlineVideoJsonAndLicenceFields() throws Exception {
        // The JSON key licenseExpirationDate ends up in the field named licenseExpirationData.
        OfflineVideo v = OfflineVideo.fromJSONObject(new JSONObject("{\"assetId\":\"a\",\"progress\":40.5,\"state\":2,"
                + "\"total\":1000,\"bytes\":405,\"licenseExpirationDate\":1700000000000,\"totalPlaybackDuration\":3600}"));
        OfflineVideo back = OfflineVideo.fromJSONObject(v.toJSONObject());
        assertEquals(OfflineVideo.OfflineVideoState.STATE_DOWNLOADING, back.state);
        assertEquals(405, back.bytes);
        assertEquals(40.5f, back.progress, 0);
        assertEquals(1700000000000L, back.licenseExpirationData);
        assertEquals(3600, back.totalPlaybackDuration);
        // A completed entry counts all of its bytes; code 6 has no state; a missing field gives null.
        OfflineVideo done = OfflineVideo.fromJSONObject(new JSONObject("{\"assetId\":\"b\",\"progress\":3,\"state\":3,\"total\":900,\"bytes\":1}"));
        // Under state 3 the stored bytes of 1 and progress of 3 are replaced: bytes takes the
        // total of 900 and progress becomes 100.
        assertEquals(900, done.bytes);
        assertEquals(100f, done.progress, 0);
        assertEquals(-1, done.licenseExpirationData);
        assertEquals(OfflineVideo.OfflineVideoState.STATE_UNKNOWN, new OfflineVideo("c", 6).state);
        assertNull(OfflineVideo.fromJSONObject(new JSONObject("{\"assetId\":\"d\",\"state\":1}")));
        // Both objects written by toJSONObject parse back, so the array gives two entries.
        assertEquals(2, OfflineVideo.fromJSONArray(new org.json.JSONArray().put(v.toJSONObject()).put(done.toJSONObject())).size());
    }
}
