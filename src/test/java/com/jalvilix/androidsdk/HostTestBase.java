/*
 * Gives every subclass a fresh playback environment. Before each test it registers fake AVC and
 * AAC decoders and starts a local media server. After each test it tears the activity down, drains
 * the main looper, stops the server and clears the decoders, in that order. Tests call startHost
 * to launch the example activity through an intent. They then use url and tsPlaylist to build
 * media addresses, and waitForEvent or hasEvent to poll the host's event list while the looper is
 * driven.
 */
package com.jalvilix.androidsdk;

import android.content.Intent;

import com.jalvilix.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the example host app under Robolectric with a local media server and fake decoders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
public abstract class HostTestBase {

    /**
     * A new server is created before every test, so its port changes from test to test and must
     * always be read through url.
     */
    protected HttpServer server;
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity host;

    @Before
    public void startServer() throws Exception {
        MediaTestSupport.registerDecoders();
        server = MediaTestSupport.startServer();
    }

    @After
    public void stopAll() {
        // The controller stays null when a test never started the host or cleared it on purpose,
        // and teardown then skips the activity. Destroying before idling the looper makes sure the
        // release task posted on close exists when the looper runs.
        if (controller != null) controller.pause().stop().destroy();
        // The SDK releases its player in a task posted to the main looper on close: run it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // A delay of 0 makes the server close at once instead of waiting for exchanges still in
        // progress.
        server.stop(0);
        MediaTestSupport.clearDecoders();
    }

    protected String url(String path) {
        return MediaTestSupport.url(server, path);
    }

    /** Starts the host with the given config JSON and input (URL, handle JSON or id; null for none). */
    protected ExampleActivity startHost(String config, String input, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_CONFIG, config)
                .putExtra(ExampleActivity.EXTRA_INPUT, input)
                .putExtra(ExampleActivity.EXTRA_TYPE, type)
                .putExtra(ExampleActivity.EXTRA_KEY, "test-key")
                .putExtra(ExampleActivity.EXTRA_SECRET, "test-secret");
        // Robolectric's setup drives the activity through create, start and resume, so the SDK
        // inside it is initialised before this returns.
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        host = controller.get();
        return host;
    }

    /** An HLS media playlist of n 1 s TS segments (the clip's two, alternating, with discontinuities). */
    protected String tsPlaylist(int n, boolean vod, String... head) {
        // For example, n=3 with vod=true lists seg0, seg1, seg0 with a discontinuity tag before
        // the second and third entries, then ends with ENDLIST. Without vod there is no ENDLIST,
        // so the playlist reads as still open. The head lines go after the fixed header and before
        // the first segment.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (String h : head) sb.append(h).append('\n');
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append("#EXT-X-DISCONTINUITY\n");
            sb.append("#EXTINF:1.0,\n").append(url("/media/hls/seg" + (i % 2) + ".ts")).append('\n');
        }
        return sb.append(vod ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    protected boolean waitForEvent(String prefix, long timeoutMs) throws InterruptedException {
        return MediaTestSupport.idleUntil(() -> hasEvent(prefix), timeoutMs);
    }

    protected boolean hasEvent(String prefix) {
        // Scans the list while holding the list's own monitor, so writers that add under the same
        // lock cannot change it during the loop.
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix)) return true;
        }
        return false;
    }
}
