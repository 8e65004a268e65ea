/*
 * Tests that drive the SDK against a local BackendServer built from a stub catalog, a media
 * folder, a key and a secret. start boots the server, copies its api URL templates into the host
 * config and starts the host with no input. Each test then loads by id or by plan through
 * host.sdk.video and waits for host events, which are "data ..." or "video ..." lines. It then
 * checks the server's request log, whose lines read "METHOD path -> status". stopBackend shuts the
 * server down after every test.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.Feed;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Backend (api v2) jobs against the local backend stand-in. */
public class BackendTest extends HostTestBase {

    private BackendServer backend;

    @After
    public void stopBackend() {
        // Null when a test failed before start ran.
        if (backend != null) backend.stop();
    }

    /** Starts the stand-in with the given secret and the host with its api templates (no input). */
    private void start(String secret, String extraConfig) throws Exception {
        // The last argument is the server's secret; the refusals test passes "other-secret" here
        // to get a signature mismatch.
        backend = new BackendServer(new File("stubs/backend/catalog.json"), new File("src/test/resources/media"),
                "test-key", secret).start(0);
        JSONObject config = new JSONObject(extraConfig).put("api", new JSONObject(backend.apiTemplates()));
        startHost(config.toString(), null, null);
    }

    private String event(String prefix) {
        // Returns the first event starting with prefix, or null; the list is locked while
        // scanning.
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix)) return e;
        }
        return null;
    }

    private boolean logged(String line) {
        // An exact match against a whole log line, status included.
        return backend.requestLog().contains(line);
    }

    // Job 5: backend video by id with options and stream token; time sync happens first.
    @Test
    public void playsBackendVideoByIdWithOptionsAndToken() throws Exception {
        start("test-secret", "{}");
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        // One second of start offset is expected back as seekTo=1000 in the load success event.
        options.videoInfo.startFromInSec = 1;
        // The stream token is what lets 3002 load; without it the refusals test gets 403.
        host.sdk.video.load("3002", VideoType.VIDEO_TYPE_MCP, options, "stk-3002");
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        String success = event("data VIDEO_LOAD_SUCCESS");
        assertTrue(success, success.contains("mcpid=3002") && success.contains("seekTo=1000"));
        assertTrue(success.contains(backend.getBaseUrl() + "/media/hls/index.m3u8"));
        List<String> log = backend.requestLog();
        // The time request must be the very first one, before the signed video request.
        assertEquals("GET /api/time -> 200", log.get(0));
        assertTrue(log.toString(), log.contains("POST /api/video/3002 -> 200") && log.contains("GET /media/hls/seg1.ts -> 200"));
    }

    // Job 6: a caller plan JSON goes through the backend (rtyp=plan) and plays.
    @Test
    public void playsCallerPlanThroughBackend() throws Exception {
        start("test-secret", "{}");
        String plan = new JSONObject().put("url", backend.getBaseUrl() + "/media/clip.mp4").put("video_format", "mp4")
                .put("isVod", true).put("isClip", true).put("def_title", "My clip").toString();
        // A plan goes to the backend under the id xurl and keeps its def_title.
        host.sdk.video.load(plan, VideoType.VIDEO_TYPE_MCP_DIRECT);
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        String success = event("data VIDEO_LOAD_SUCCESS");
        assertTrue(success, success.contains("mcpid=xurl") && success.contains("\"def_title\":\"My clip\""));
        assertTrue(logged("POST /api/video/xurl -> 200") && logged("GET /media/clip.mp4 -> 200"));
    }

    // Job 12: updateSsaiSession posts the ad payload to the playable's update URL with the stream's session id.
    @Test
    public void updatesSsaiSessionOfPlayingStream() throws Exception {
        start("test-secret", "{}");
        host.sdk.video.load("3001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("video VIDEO_STARTED", 15000));
        // updateSsaiSession is called repeatedly until it returns true or 5 s pass.
        assertTrue(MediaTestSupport.idleUntil(() -> host.sdk.video.updateSsaiSession(), 5000));
        String update = null;
        // Keeps the last SSAI post; its session id must be the video id, a dash and digits.
        for (String l : backend.requestLog()) if (l.startsWith("POST /ssai/3001/")) update = l;
        assertTrue(backend.requestLog().toString(), update != null && update.matches("POST /ssai/3001/3001-\\d+ -> 200"));
    }

    // Job 13: a live channel whose stream fails fails over to the backend's failover channel.
    @Test
    public void liveChannelFailsOverToFailoverChannel() throws Exception {
        start("test-secret", "{}");
        // A threshold of 0 sends the first live error straight to the failover channel instead of
        // a backup retry.
        JalvilixConfig.getInstance().video.failoverChannelThreshold = 0;
        host.sdk.video.load("4001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("data VIDEO_FAILOVER_SUCCESS", 15000));
        assertTrue(event("data VIDEO_FAILOVER_SUCCESS").contains("failoverchannel=4002"));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        // 4001's stream answers 404, and the player then loads 4002 from the backend.
        assertTrue(logged("GET /media/gone/index.m3u8 -> 404") && logged("POST /api/video/4002 -> 200"));
        // The started event must carry the failover channel's id, not 4001's.
        assertTrue(event("video VIDEO_STARTED").contains("mcpId=4002"));
    }

    // Job 13: under the channel threshold the same channel is reloaded with its backup URL first.
    @Test
    public void liveErrorUnderThresholdRetriesBackupUrl() throws Exception {
        start("test-secret", "{}");
        host.sdk.video.load("4001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("video VIDEO_STARTED", 15000));
        // Under the default threshold the same id reloads with isRetrying=true and the backup
        // playURL.
        String retry = event("data VIDEO_LOAD_SUCCESS MCP play back start Bundle[{isRetrying=true");
        assertTrue(host.events.toString(), retry != null && retry.contains("mcpid=4001")
                && retry.contains("playURL=" + backend.getBaseUrl() + "/media/hls/index.m3u8"));
        // Retrying the same channel must not count as a failover.
        assertFalse(hasEvent("data VIDEO_FAILOVER_SUCCESS"));
    }

    // Job 14: with TVE on, authorization runs before the load and an authorized user plays.
    @Test
    public void tveAuthorizationRunsBeforeLoad() throws Exception {
        start("test-secret", "{\"restrictions\":{\"authorizations\":{\"tve\":\"yes\"}}}");
        host.sdk.video.load("3001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("video VIDEO_STARTED", 15000));
        List<String> log = backend.requestLog();
        // The TVE call must come before the video request in the log.
        int tve = log.indexOf("POST /api/tve -> 200");
        assertTrue(log.toString(), tve >= 0 && tve < log.indexOf("POST /api/video/3001 -> 200"));
    }

    // Job 14: TVE refusal codes are classified (30x/34x home zip, 31x device, others geo zip); the load failure
    // takes the backend restriction lists (341 home zip; 312 is on none); no load follows.
    @Test
    public void tveRefusalsAreClassified() throws Exception {
        start("test-secret", "{\"restrictions\":{\"authorizations\":{\"tve\":\"yes\"}}}");
        // Each row holds an mvpdId, the expected authZErrorID, and the expected errorType of the
        // load failure, or null when none should be sent.
        String[][] cases = {{"mvpd-homezip", "1", "-201"}, {"mvpd-device", "3", "-1"}, {"mvpd-geo", "2", null}};
        for (String[] c : cases) {
            // Cleared so each case reads only its own events.
            host.events.clear();
            JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdId, c[0]);
            // The same video every time; only the user's mvpdId changes the refusal.
            host.sdk.video.load("3001", VideoType.VIDEO_TYPE_MCP);
            assertTrue(c[0], waitForEvent("data AUTHZ_ERROR", 10000));
            assertTrue(event("data AUTHZ_ERROR"), event("data AUTHZ_ERROR").contains("authZErrorID=" + c[1]));
            // A load failure of the classified type goes out only with a reason from the backend.
            String failure = event("data VIDEO_LOAD_FAILURE");
            // A failure event exists exactly when an errorType is expected.
            assertEquals(c[0], c[2] == null, failure == null);
            if (c[2] != null) assertTrue(failure, failure.contains("errorType=" + c[2]));
        }
        // No case may reach the video request.
        for (String l : backend.requestLog()) assertFalse(l, l.startsWith("POST /api/video/"));
    }

    // Jobs 5, 14: backend refusals become load-failure events: unknown id, restriction, missing token, bad signature,
    // missing time sync.
    @Test
    public void backendRefusalsBecomeLoadFailures() throws Exception {
        start("test-secret", "{}");
        // An unknown id, a restricted video and a missing token; all three share errorType=-401.
        String[][] cases = {{"9999", "errorCode=404"}, {"5001", "errorCode=380"}, {"3002", "errorCode=403"}};
        for (String[] c : cases) {
            host.events.clear();
            host.sdk.video.load(c[0], VideoType.VIDEO_TYPE_MCP);
            assertTrue(c[0], waitForEvent("data VIDEO_LOAD_FAILURE", 10000));
            String failure = event("data VIDEO_LOAD_FAILURE");
            assertTrue(failure, failure.contains(c[1]) && failure.contains("errorType=-401"));
        }
        assertFalse(hasEvent("data VIDEO_LOAD_SUCCESS"));
        // A secret other than the server's: the signature check refuses the same video that plays above.
        backend.stop();
        controller.pause().stop().destroy();
        controller = null;
        start("other-secret", "{}");
        host.sdk.video.load("3001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("data VIDEO_LOAD_FAILURE", 10000));
        // The server's own refusal text comes through in the failure event.
        assertTrue(event("data VIDEO_LOAD_FAILURE").contains("Request signature does not match"));
        // No time sync (time URL unreachable): the request is signed with the device clock, 90 s off the server's.
        backend.stop();
        controller.pause().stop().destroy();
        start("test-secret", "{}");
        // Only the time template changes, and it keeps its {{ANVACK}} placeholder; the video
        // request's signature then fails the server's clock check.
        assertTrue(JalvilixConfig.getInstance().api.setParam("time", backend.getBaseUrl() + "/nowhere?anvack={{ANVACK}}"));
        host.sdk.video.load("3001", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("data VIDEO_LOAD_FAILURE", 10000));
        assertTrue(event("data VIDEO_LOAD_FAILURE").contains("is off the server time"));
    }

    // Job 15: an in-stream event id fetches the program's metadata: NEW_PROGRAM_WILL_START / NEW_PROGRAM_METADATA.
    @Test
    public void newEventIdFetchesProgramMetadata() throws Exception {
        start("test-secret", "{}");
        // Playback is under way before the in-stream event is raised.
        host.sdk.video.load("4002", VideoType.VIDEO_TYPE_MCP);
        assertTrue(waitForEvent("video VIDEO_STARTED", 15000));
        Bundle b = new Bundle();
        b.putString("id", "upid-100");
        b.putString("type", "upid");
        // The event MetadataManager publishes on a new in-stream UPID.
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_EVENT, b);
        assertTrue(waitForEvent("data NEW_PROGRAM_METADATA", 10000));
        assertTrue(hasEvent("data NEW_PROGRAM_WILL_START"));
        String meta = event("data NEW_PROGRAM_METADATA");
        assertTrue(meta, meta.contains("\"program_name\":\"Evening News\"") && meta.contains("\"rovi_tv_rating\":\"TV-PG\""));
        assertTrue(logged("POST /api/event/upid/upid-100 -> 200"));
    }

    // Job 19: paged, filtered, sorted feed query -> onFeedResult with the page and the total.
    @Test
    public void feedQueryReturnsSortedPage() throws Exception {
        start("test-secret", "{}");
        List<Object[]> results = new ArrayList<>();
        // Each callback adds one row of its four arguments: the JSON, then the numbers s, count
        // and total.
        Feed feed = new Feed(backend.feedUrl(), (json, s, count, total) -> results.add(new Object[] {json, s, count, total}));
        // Time range, filter, sort and page size are all set before fetch, which the callback
        // answers later.
        feed.setTimeRange(1700000000L, 1700001400L);
        feed.addFilter("live", "false");
        feed.setSort("c_ts_begin_l", false);
        feed.setCount(2);
        feed.fetch();
        assertTrue(MediaTestSupport.idleUntil(() -> !results.isEmpty(), 10000));
        // A page of 2 out of 3 matches: 5001 before 3002, with s 0, count 2 and total 3.
        Object[] r = results.get(0);
        JSONArray docs = ((JSONObject) r[0]).getJSONArray("docs");
        assertEquals("5001", docs.getJSONObject(0).getString("id"));
        assertEquals("3002", docs.getJSONObject(1).getString("id"));
        assertEquals(0, r[1]);
        assertEquals(2, r[2]);
        assertEquals(3, r[3]);
    }
}
