/*
 * Runs playback end to end through the example host on media from the local test server, then
 * asserts on the event strings the host records. serve() registers server contexts and logs each
 * request URI. load() starts the host, prepends a recorder of internal SDK events, then loads a
 * URL handle. Checks poll with MediaTestSupport.idleUntil, because events and player state arrive
 * asynchronously. Reflection reaches the private ExoPlayer so tests can read its position, tracks
 * and MediaItem.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.jalvilix.androidsdk.HostTestBase;
import com.jalvilix.androidsdk.MediaTestSupport;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Playback engine jobs from the example host, on media served from 127.0.0.1. */
public class PlaybackTest extends HostTestBase {

    /** Internal (player) events seen by the SDK, as "EVENT Bundle[...]". */
    private final List<String> internal = Collections.synchronizedList(new ArrayList<>());
    /**
     * Request URIs logged by serve() (path plus query); the slow-segment handler in qosEvents logs
     * the path only.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Single-line, unpadded Base64, the form the stream-cue json= attribute carries.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** A VOD (or live, without ENDLIST) media playlist of n 1 s TS segments; extra lines go first. */
    /** Serves a text body at path and logs the request URIs. */
    private String serve(String path, String body) {
        // Each request is logged before the reply, so a request is visible by the time the player
        // has its response.
        server.createContext(path, ex -> {
            requests.add(ex.getRequestURI().toString());
            MediaTestSupport.send(ex, 200, body);
        });
        // Returns the absolute URL, ready to drop into handles and playlists.
        return url(path);
    }

    /** Starts the host without input, records internal events, then loads the handle. */
    private void load(String handle) throws Exception {
        // The recorder is added after startHost, so only events from this load onward are
        // captured.
        startHost("{}", null, null);
        recordInternal();
        host.sdk.video.load(handle, VideoType.VIDEO_TYPE_URL);
    }

    private void recordInternal() {
        ((JalvilixSdkImpl) host.sdk).eventHandlers.add(0, (ev, extra) -> {
            internal.add(ev + " " + extra);
            return false;
        });
    }

    /**
     * A VIDEO_TYPE_URL handle: stream URL, format name ("hls", "mpd", "mp4") and the VOD flag.
     */
    private static String handle(String url, String format, boolean vod) throws Exception {
        return new JSONObject().put("url", url).put("video_format", format).put("isVod", vod).toString();
    }

    /**
     * Iterating a synchronized list needs its lock held, so the scan runs inside
     * synchronized(internal). Returns false if no match appears within ms.
     */
    private boolean waitInternal(String prefix, long ms) throws InterruptedException {
        return MediaTestSupport.idleUntil(() -> {
            synchronized (internal) {
                for (String e : internal) if (e.startsWith(prefix)) return true;
            }
            return false;
        }, ms);
    }

    /**
     * Returns the first matching event or null; callers that chain .contains on it fail the test
     * when the event never came.
     */
    private String event(String prefix) {
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix)) return e;
        }
        return null;
    }

    /** Whether an event starts with prefix and holds every part. */
    private boolean anyEvent(String prefix, String... parts) {
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix) && Arrays.stream(parts).allMatch(e::contains)) return true;
        }
        return false;
    }

    /**
     * optLong gives 0 when the status has no playheadTime.
     */
    private long position() {
        return host.sdk.video.getStatus().optLong("playheadTime");
    }

    /** The ExoPlayer behind the session (private in the controller). */
    private ExoPlayer exoPlayer() {
        try {
            return exoPlayerOf(host.sdk.video.getVideoSession());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two reflective hops: the session's mediaPlayerManager, then that controller's player field.
     * The cast expects the manager to be an ExoPlaybackController.
     */
    private static ExoPlayer exoPlayerOf(Object session) throws ReflectiveOperationException {

        Field f = PlayerSession.class.getDeclaredField("mediaPlayerManager");
        f.setAccessible(true);
        Object controller = f.get(session);
        Field p = ExoPlaybackController.class.getDeclaredField("player");
        p.setAccessible(true);
        return (ExoPlayer) p.get(controller);
    }

    // Job 4: HLS over http through the master/media playlist fetch, to the end
    @Test
    public void playsHlsUrl() throws Exception {
        // Passing the URL to startHost loads it at start, so load() and the internal recorder are
        // not used here.
        startHost("{}", url("/media/hls/index.m3u8"), null);
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        assertTrue(hasEvent("data VIDEO_LOAD_SUCCESS"));
        assertTrue(hasEvent("video VIDEO_STARTED"));
        // 2000 ms is the clip's full length, taken from the master and media playlists.
        assertTrue(event("video VIDEO_PREPARED").contains("duration=2000"));
        assertTrue(hasEvent("video VIDEOVIEW_SIZE_CHANGED Bundle[{viewWidth=320, height=48"));
    }

    // Job 4: DASH (an MPD over the fMP4 segments)
    @Test
    public void playsDashUrl() throws Exception {
        startHost("{}", url("/media/hlsf/clip.mpd"), null);
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        assertTrue(event("video VIDEO_PREPARED").contains("duration=2000"));
        assertTrue(hasEvent("video VIDEO_PLAYHEAD"));
    }

    // Job 7: transport on a 10 s VOD
    @Test
    public void transportControls() throws Exception {
        // Ten 1 s segments with ENDLIST, so a 10 s VOD.
        load(handle(serve("/long.m3u8", tsPlaylist(10, true)), "hls", true));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        assertTrue(host.sdk.video.pause());
        assertTrue(waitForEvent("video VIDEO_PAUSED", 8000));
        long paused = position();
        // A predicate that never holds just idles the looper for 500 ms; the playhead must not
        // move meanwhile.
        MediaTestSupport.idleUntil(() -> false, 500);
        assertEquals(paused, position());
        assertTrue(host.sdk.video.resume());
        assertTrue(waitForEvent("video VIDEO_RESUMED", 8000));
        assertTrue(host.sdk.video.mute());
        assertTrue(waitForEvent("video VIDEO_MUTED", 8000));
        assertTrue(host.sdk.video.setVolume(0.4f));
        assertEquals(0.4f, host.sdk.video.getVolume(), 0.01f);
        host.sdk.video.setPlaybackRate(1.5f);
        // The rate reaches the player asynchronously, hence the poll instead of a direct read.
        assertTrue(MediaTestSupport.idleUntil(() -> host.sdk.video.getPlaybackRate() == 1.5f, 2000));
        assertFalse(host.sdk.video.skipAd());   // no ad playing
        assertFalse(host.sdk.video.goLive());   // VOD
        assertTrue(host.sdk.video.stop());
        // After stop the player may already be released (null) or just not playing; either passes.
        assertTrue(MediaTestSupport.idleUntil(() -> exoPlayer() == null || !exoPlayer().isPlaying(), 3000));
    }

    // Job 8: seek by percent, by seconds; seek(long ms) restarts a live stream at ts_play_at
    @Test
    public void seeks() throws Exception {
        load(handle(serve("/long.m3u8", tsPlaylist(10, true)), "hls", true));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        // Paused, the player's playhead stays where each seek puts it (the status playhead is
        // refreshed only while playing, and the test clock may run faster than real time).
        assertTrue(host.sdk.video.pause());
        assertTrue(waitForEvent("video VIDEO_PAUSED", 8000));
        // The int overload takes a percentage: 50% of 10 s gives 5000 ms.
        assertTrue(host.sdk.video.seek(50));
        assertTrue(MediaTestSupport.idleUntil(() -> exoPlayer().getCurrentPosition() == 5000, 6000));
        // The float overload takes seconds; 8 s is past the 10 - 3 = 7 s limit, so the player
        // lands on 7000.
        assertTrue(host.sdk.video.seek(8.0f));
        // A VOD seek stops 3 s before the end (StreamTracker.findPositionForTime).
        assertTrue(MediaTestSupport.idleUntil(() -> exoPlayer().getCurrentPosition() == 7000, 6000));
        host.events.clear();
        assertTrue(host.sdk.video.resume());
        assertTrue(waitForEvent("video VIDEO_PLAYHEAD", 6000));
        // ts must be a four-digit value from 7000 to 9999 ms, so playback resumed from the 7 s
        // seek point.
        assertTrue(event("video VIDEO_PLAYHEAD"), event("video VIDEO_PLAYHEAD").matches(".*\\bts=[7-9]\\d{3}\\b.*"));
        assertFalse(host.sdk.video.seek(60000L)); // VOD: live-only overload

        host.events.clear();
        // No ENDLIST, so this playlist is live; loading it replaces the VOD in the same host.
        host.sdk.video.load(handle(serve("/live.m3u8", tsPlaylist(6, false)), "hls", false), VideoType.VIDEO_TYPE_URL);
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        // 120000 ms reaches the server as ts_play_at=120 in seconds on a refetch of the live
        // playlist.
        assertTrue(host.sdk.video.seek(120000L));
        assertTrue(MediaTestSupport.idleUntil(() -> requests.toString().contains("/live.m3u8?ts_play_at=120"), 8000));
    }

    /** A stitched VOD: a 2 s ad pod (cue) then 4 s of content. */
    private String ssaiPlaylist() {
        // The cue describes one 2 s ad; ssaiPlaylist marks two 1 s segments as the pod.
        String cue = b64("{\"ad_count\":1,\"sequence\":1,\"duration\":2,\"ad_id\":\"ad-1\",\"ad_title\":\"Ad one\"}");
        String p = tsPlaylist(6, true);
        // The cue before the first EXTINF starts the pod at stream time 0. The second replace adds
        // STREAM-INFO after the discontinuity that follows seg1, so content begins at 2 s; if the
        // playlist has no DISCONTINUITY there, that replace changes nothing.
        return p.replaceFirst("#EXTINF", "#EXT-X-JALVILIX-STREAM-CUE:ctx=vast,json=" + cue + "\n#EXTINF")
                .replaceFirst("(?s)(seg1.ts\n#EXT-X-DISCONTINUITY\n)", "$1#EXT-X-JALVILIX-STREAM-INFO:type=\"master\"\n");
    }

    // Job 9: getStatus JSON and the content-to-stream time mapping over a stitched ad pod
    @Test
    public void statusAndStreamTime() throws Exception {
        // Waits for content to start, so the status below is read outside the ad pod.
        load(handle(serve("/ssai.m3u8", ssaiPlaylist()), "hls", true));
        assertTrue(waitForEvent("video STREAMINFO_CONTENT_STARTED", 15000));
        JSONObject status = host.sdk.video.getStatus();
        assertEquals("vod", status.getString("videoType"));
        assertEquals(4000, status.getLong("duration")); // content only, the pod left out
        assertTrue(status.getLong("playheadTime") < 4000); // content time
        assertFalse(status.getBoolean("isAd"));
        assertTrue(status.toString(), status.has("state") && status.has("videoSize"));
        // 1 s of content plus the 2 s pod before it gives 3 s of stream time.
        assertEquals(3.0, host.sdk.video.getStreamTimeFromContentTime(1.0), 0.01);
    }

    // Job 22: stitched ad pod list, pod/ad/content start, content-time playhead, seek over a pod
    @Test
    public void stitchedAds() throws Exception {
        load(handle(serve("/ssai.m3u8", ssaiPlaylist()), "hls", true));
        assertTrue(waitForEvent("video STREAMINFO_ADPOD_STARTED", 10000));
        // The pod list holds pod start times in seconds; the pod sits at stream time 0.0.
        assertTrue(event("video STREAMINFO_ADPOD_LIST").contains("adlist=[0.0]"));
        assertTrue(waitForEvent("video STREAMINFO_AD_STARTED", 8000));
        assertTrue(waitForEvent("video STREAMINFO_CONTENT_STARTED", 6000));
        // Uses the latest playhead event rather than the first, which would still be one from the
        // ad.
        assertTrue(MediaTestSupport.idleUntil(() -> {
            String last = null;
            synchronized (host.events) { for (String e : host.events) if (e.startsWith("video VIDEO_PLAYHEAD")) last = e; }
            return last != null && last.contains("curIsAd=false") && last.matches(".*\\bts=\\d+.*");
        }, 3000));
    }

    // Job 10: WebVTT subtitle renditions of an HLS master listed from code; the asked one is played
    @Test
    public void captionTracks() throws Exception {
        // Four 1 s segments, matching the single 4 s subtitle segment of each rendition.
        String media = serve("/cc/media.m3u8", tsPlaylist(4, true));
        // The timestamp-map header gives the WebVTT cue times a place on the TS timeline; the one
        // cue covers the whole 4 s.
        String vtt = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:126000,LOCAL:00:00:00.000\n\n00:00:00.000 --> 00:00:04.000\n";
        serve("/cc/en.vtt", vtt + "hello\n");
        serve("/cc/es.vtt", vtt + "hola\n");
        // A one-segment VOD subtitle playlist; %s takes the absolute .vtt URL.
        String sub = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:4.0,\n%s\n#EXT-X-ENDLIST\n";
        serve("/cc/en.m3u8", String.format(sub, url("/cc/en.vtt")));
        serve("/cc/es.m3u8", String.format(sub, url("/cc/es.vtt")));
        // One variant tied to the "subs" group with two renditions. DEFAULT=YES on English makes
        // it the first pick, and CLOSED-CAPTIONS=NONE leaves no in-stream captions to compete.
        String master = "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"" + url("/cc/en.m3u8") + "\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Espanol\",LANGUAGE=\"es\",AUTOSELECT=YES,URI=\"" + url("/cc/es.m3u8") + "\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000,CODECS=\"avc1.42c00a,mp4a.40.2\",SUBTITLES=\"subs\",CLOSED-CAPTIONS=NONE\n" + media + "\n";
        load(handle(serve("/cc/master.m3u8", master), "hls", true));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        String[] langs = host.sdk.video.getCaptionsLanguageList();
        assertTrue(Arrays.toString(langs), Arrays.asList(langs).containsAll(Arrays.asList("en", "es")));
        // Before any call, the DEFAULT=YES rendition must be the selected text track.
        assertTrue(MediaTestSupport.idleUntil(() -> "en".equals(selectedTextLanguage()), 5000)); // DEFAULT=YES
        assertTrue(host.sdk.video.setCaptionsLanguage("es"));
        assertTrue(MediaTestSupport.idleUntil(() -> "es".equals(selectedTextLanguage()), 5000));
        // The Spanish cue text only reaches internal events once the switched rendition is loaded
        // and rendered.
        assertTrue(MediaTestSupport.idleUntil(() -> internal.toString().contains("caption=hola"), 5000));
    }

    /** The language of the text track the player is playing, or null. */
    private String selectedTextLanguage() {
        // Returns the language of the first selected track in a text group; selection lives in the
        // player, not the SDK.
        for (com.google.android.exoplayer2.Tracks.Group g : exoPlayer().getCurrentTracks().getGroups()) {
            for (int i = 0; i < g.length; i++) if (g.getType() == C.TRACK_TYPE_TEXT && g.isTrackSelected(i)) return g.getTrackFormat(i).language;
        }
        return null;
    }

    // Job 11: user data pushed after load; program metadata for live only
    @Test
    public void userDataAndProgramMetadata() throws Exception {
        load(handle(serve("/live.m3u8", tsPlaylist(6, false)), "hls", false));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        // The options object is a process-wide instance, so this customData stays set after the
        // test.
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        options.customData = new JSONObject().put("show", "news");
        assertTrue(host.sdk.video.updatePlaybackOptions(options));
        // The user data comes back as a JSON string inside the internal event's bundle.
        assertTrue(waitInternal("EVENT_USER_DATA Bundle[{userData={\"show\":\"news\"}", 3000));
        assertTrue(host.sdk.video.newProgramMetadataAvailable("{\"title\":\"Evening\"}"));
        assertTrue(waitForEvent("data NEW_PROGRAM_METADATA External metadata: {\"title\":\"Evening\"}", 8000));
    }

    // Job 13: a live URL handle whose stream fails: no failover channel is reported, the typed error reaches the host
    @Test
    public void liveFailover() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String live = tsPlaylist(6, false);
        // Arguments are evaluated left to right, so incrementAndGet runs before get and both read
        // the same count. Hits 1 and 2 get the live playlist; every later refresh gets 500 with an
        // empty body.
        server.createContext("/flaky.m3u8", ex -> MediaTestSupport.send(ex, hits.incrementAndGet() <= 2 ? 200 : 500, hits.get() <= 2 ? live : ""));
        load(handle(url("/flaky.m3u8"), "hls", false));
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        // Live refreshes fail once hits pass 2, and the URL handle has no other channel to fail
        // over to.
        assertTrue(waitForEvent("data VIDEO_FAILOVER_FAILURE", 15000));
        assertTrue(waitForEvent("video VIDEO_PLAYBACK_ERROR", 8000));
    }

    // Job 4: a VOD whose first playlist fetch fails is retried on its backup URL (the primary, added as backup) and plays
    @Test
    public void vodRetriesOnBackupUrl() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String vod = tsPlaylist(3, true);
        // Only the first request fails (500, empty body); every retry gets the 3 s VOD.
        server.createContext("/flaky.m3u8", ex -> MediaTestSupport.send(ex, hits.incrementAndGet() == 1 ? 500 : 200, hits.get() == 1 ? "" : vod));
        load(handle(url("/flaky.m3u8"), "hls", true));
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        // The first failure is still reported as a playback error even though the retry plays to
        // the end.
        assertTrue(hasEvent("video VIDEO_PLAYBACK_ERROR"));
        assertTrue(event("video VIDEO_PREPARED").contains("duration=3000"));
    }

    /** Three 2 s DASH periods over the fMP4 clip; the first carries the given in-band-free events (ms, messageData). */
    private String eventMpd(Object... events) {
        // timescale 1000 makes presentationTime milliseconds. Arguments come in (time,
        // messageData) pairs, so event ids are 0, 2, 4 and so on.
        StringBuilder ev = new StringBuilder("<EventStream schemeIdUri=\"urn:test:meta\" timescale=\"1000\">");
        for (int i = 0; i < events.length; i += 2) {
            ev.append(String.format("<Event presentationTime=\"%s\" id=\"%d\" messageData=\"%s\"/>", events[i], i, events[i + 1]));
        }
        // A static 6 s presentation whose segments come from the shared fMP4 clip under BaseURL.
        StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" "
                + "mediaPresentationDuration=\"PT6S\" minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
                + "<BaseURL>" + url("/media/hlsf/") + "</BaseURL>");
        // Periods start at 0, 2 and 4 s. Each reuses the same 1 s segments (timescale 1, duration
        // 1, from number 0), and only period 0 carries the EventStream.
        for (int p = 0; p < 3; p++) {
            mpd.append("<Period id=\"p").append(p).append("\" start=\"PT").append(2 * p).append("S\">").append(p == 0 ? ev + "</EventStream>" : "")
                    .append("<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.42c00a\"><SegmentTemplate timescale=\"1\" duration=\"1\" ")
                    .append("startNumber=\"0\" initialization=\"init.mp4\" media=\"seg$Number$.m4s\"/>")
                    .append("<Representation id=\"v\" bandwidth=\"40000\" width=\"64\" height=\"48\"/></AdaptationSet></Period>");
        }
        // Closing the root after the loop yields a single well-formed MPD document.
        return mpd.append("</MPD>").toString();
    }

    // Job 21: DASH events: stream info JSON -> in-stream ad; CID cue -> new event; beacon -> beacon and stream time; lad cue -> timed ad pod
    @Test
    public void inStreamMetadata() throws Exception {
        // The payload is URL-encoded inside the query-style message, and ampersands are written as
        // &amp; so the XML attribute parses.
        String beacon = "type=beacon&amp;payload=" + java.net.URLEncoder.encode("{\"event_id\":\"ev-1\",\"title\":\"News\"}", "UTF-8")
                .replace("\"", "&quot;") + "&amp;ts_abs=1700000000";
        // All four events fall in the first 2 s period: 200, 400, 1000 and 1200 ms.
        load(handle(serve("/meta.mpd", eventMpd(
                200, "{&quot;jalvilixStreamInfo&quot;:&quot;type=ad&quot;}",
                400, "type=cue&amp;payload=type%3Dcid%26upid%3Dup-1",
                1000, beacon,
                1200, "type=cue&amp;payload=type%3Dlad%26dur%3D30")), "mpd", true));
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        // A stream-info JSON with type=ad opens a server-side pod of unknown length, reported as
        // duration -1.0.
        assertTrue(anyEvent("video STREAMINFO_ADPOD_STARTED", "duration=-1.0", "clientside=false"));
        assertTrue(hasEvent("video STREAMINFO_AD_STARTED"));
        // A cid cue's upid becomes a new event with id up-1 and type upid; the short wait is
        // enough because playback has already ended.
        assertTrue(waitInternal("EVENT_NEW_EVENT Bundle[{id=up-1, type=upid}]", 1000));
        String b = event("data NEW_BEACON_INFO");
        assertTrue(host.events.toString(), b != null && b.contains("event_id=ev-1") && b.contains("title=News"));
        // The beacon's ts_abs value passes through unchanged as the stream-time timestamp.
        assertTrue(event("data NEW_STREAM_TIME_INFO").contains("timestamp=1700000000"));
        // A lad cue with dur=30 opens an in-stream pod whose podDur is the cue's 30.
        assertTrue(anyEvent("video STREAMINFO_ADPOD_STARTED", "podDur=30", "isInStream=true"));
    }

    // Job 28: sidecar SMPTE-TT captions of a backend video shown in the captions box on the playhead
    @Test
    public void sidecarTtmlCaptions() throws Exception {
        // The first cue ends at "00:00:00.9" with a one-digit fraction. Its text has a line break,
        // which the shown caption drops, giving "Hellocaption".
        String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:00.000\" end=\"00:00:00.9\">Hello\ncaption</p>"
                + "<p begin=\"00:00:03.000\" end=\"00:00:05.000\">Second line</p></div></body></tt>";
        // A one-video catalog for the backend: id 5001, a VOD variant URL and one SMPTE-TT sidecar
        // caption.
        java.io.File catalog = java.io.File.createTempFile("catalog", ".json");
        catalog.deleteOnExit();
        java.nio.file.Files.write(catalog.toPath(), new JSONObject().put("videos", new JSONObject().put("5001", new JSONObject()
                .put("title", "Captioned clip").put("live", false)
                .put("published_urls", new org.json.JSONArray().put(new JSONObject().put("format", "m3u8-variant").put("embed_url", serve("/cc/vod.m3u8", tsPlaylist(6, true)))))
                .put("captions", new org.json.JSONArray().put(new JSONObject().put("format", "SMPTE-TT").put("url", serve("/cc.ttml", ttml))))))
                .toString().getBytes());
        // The backend serves the catalog and the media directory; start is given 0.
        backend.BackendServer backend = new backend.BackendServer(catalog, new java.io.File("src/test/resources/media"), "test-key", "test-secret").start(0);
        try {
            // The host's API config comes from the backend's templates, so the catalog load goes
            // to this backend.
            startHost(new JSONObject().put("api", new JSONObject(backend.apiTemplates())).toString(), null, null);
            recordInternal();
            // Set on the shared config before load so the sidecar captions are fetched and shown
            // for this video.
            JalvilixConfig.getInstance().ui.isExternalCCActive = true;
            // VIDEO_TYPE_MCP loads by catalog id, so the stream and caption URLs come from the
            // backend response.
            host.sdk.video.load("5001", VideoType.VIDEO_TYPE_MCP);
            assertTrue(MediaTestSupport.idleUntil(() -> internal.toString().contains("caption=Second line"), 10000));
            // Requests are logged as full URIs, so this exact match also means the caption fetch
            // had no query string.
            assertTrue(requests.contains("/cc.ttml"));
            String shown = internal.toString();
            // A one-digit fraction is tenths: 0.9 s, not 0.009 s.
            assertTrue(shown, shown.contains("endTime=900"));
            // released on the playhead: the first cue (0-0.9 s) before the second (3-5 s)
            assertTrue(shown, shown.contains("caption=Hellocaption") && shown.indexOf("caption=Hellocaption") < shown.indexOf("caption=Second line"));
            // The caption must reach an on-screen TextView, not only the internal event stream.
            assertTrue(MediaTestSupport.idleUntil(() -> shows(host.getWindow().getDecorView(), "Second line"), 3000));
        } finally {
            // Stopped in finally so a failed assertion does not leave the backend running.
            backend.stop();
        }
    }

    /**
     * A depth-first walk of the view tree that is true if any TextView's text contains the given
     * text.
     */
    private static boolean shows(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    // Job 27: bitrate, video size, buffering, and a typed load error (err_what = LoadError)
    @Test
    public void qosEvents() throws Exception {
        // A 1.5 s delay before each reply starves the player so buffering start and end events
        // fire; the body is seg1.ts whatever the path.
        server.createContext("/slow/", ex -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            requests.add(ex.getRequestURI().getPath());
            try (java.io.InputStream in = getClass().getResourceAsStream("/media/hls/seg1.ts")) {
                MediaTestSupport.send(ex, 200, in.readAllBytes());
            }
        });
        // The greedy (?s)(.*) keeps everything before the last occurrence of seg0's path, so the
        // first segment now points at the slow handler.
        String p = tsPlaylist(3, true).replaceFirst("(?s)(.*)/media/hls/seg0.ts", "$1/slow/seg.ts");
        String media = serve("/q.m3u8", p);
        // A one-variant master whose BANDWIDTH and RESOLUTION feed the bitrate and video-size
        // events.
        load(handle(serve("/qm.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=64x48\n" + media + "\n"), "hls", true));
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        assertTrue(event("video VIDEO_BITRATE_CHANGED").contains("bitrate=100000"));
        assertTrue(hasEvent("video VIDEOVIEW_SIZE_CHANGED Bundle[{viewWidth=320, height=48"));
        assertTrue(host.events.toString(), hasEvent("video VIDEO_BUFFERING_STARTED"));
        assertTrue(hasEvent("video VIDEO_BUFFERING_COMPLETED"));

        host.events.clear();
        // The missing file gets a 404, so the load fails before any playback.
        host.sdk.video.load(handle(url("/media/missing.mp4"), "mp4", true), VideoType.VIDEO_TYPE_URL);
        assertTrue(waitForEvent("video VIDEO_PLAYBACK_ERROR", 10000));
        // err_what carries the enum ordinal, so reordering PlayerErrorType changes the expected
        // value.
        assertTrue(event("video VIDEO_PLAYBACK_ERROR"), event("video VIDEO_PLAYBACK_ERROR").contains("err_what=" + ExoPlaybackController.PlayerErrorType.LoadError.ordinal()));
        assertTrue(event("video VIDEO_PLAYBACK_ERROR").contains("message=Response code: 404"));
    }

    // Job 29: CDN provider and session id from the HLS media playlist's stream metadata tag
    @Test
    public void streamMetadata() throws Exception {
        // The extra metadata line goes ahead of the segments, so it is parsed with the media
        // playlist.
        String p = tsPlaylist(2, true, "#EXT-X-JALVILIX-STREAM-METADATA:jalvilixCDNProvider=\"cdn-a\",jalvilixSessionID=\"sess-42\"");
        load(handle(serve("/meta.m3u8", p), "hls", true));
        assertTrue(waitInternal("EVENT_JALVILIX_STREAM_METADATA_CHANGED", 10000));
        // The session id is taken from the tag's jalvilixSessionID value after the metadata event.
        assertTrue(MediaTestSupport.idleUntil(() -> "sess-42".equals(host.sdk.video.getVideoSession().getSessionId()), 3000));
    }

    // Job 30: Widevine licence URL and request headers on the played MediaItem
    @Test
    public void widevineOnMediaItem() throws Exception {
        startHost("{}", null, null);
        // Entries in drmPropertyStrings become licence request headers; they are set on the shared
        // config before load.
        JalvilixConfig.getInstance().video.drmPropertyStrings.put("X-Token", "t1");
        // Adding license_url to the handle is what attaches a DRM configuration to the MediaItem.
        String h = new JSONObject(handle(url("/media/clip.mp4"), "mp4", true)).put("license_url", url("/licence")).toString();
        host.sdk.video.load(h, VideoType.VIDEO_TYPE_URL);
        AtomicReference<MediaItem> item = new AtomicReference<>();
        // The player and its MediaItem appear asynchronously, so the poll captures the item once
        // it exists.
        assertTrue(MediaTestSupport.idleUntil(() -> {
            ExoPlayer player = exoPlayer();
            if (player != null && player.getCurrentMediaItem() != null) item.set(player.getCurrentMediaItem());
            return item.get() != null;
        }, 10000));
        // localConfiguration is set for items built from a URI, so it can be read directly.
        MediaItem.DrmConfiguration drm = item.get().localConfiguration.drmConfiguration;
        assertNotNull(drm);
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals(url("/licence"), String.valueOf(drm.licenseUri));
        assertEquals("t1", drm.licenseRequestHeaders.get("X-Token"));
    }
}
