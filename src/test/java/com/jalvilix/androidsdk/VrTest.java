/*
 * Plays a local mp4 with the config's VR flag set and checks that the clip reaches its end through
 * the VrVideoView found in the player UI. The flag is set on the JalvilixConfig singleton after
 * startHost, so initPlayer has to run again before load for the flag to take effect. The wait loop
 * moves looper time and real time forward together. Afterwards the view's private player is read
 * by reflection to confirm that frames were rendered.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** 360/VR playback: the player session on the VR view (Google VR stand-in) when ui.isVrPlayerActive. */
public class VrTest extends HostTestBase {

    // Job 34: the host turns the VR player on, re-inits the player and plays a clip through VrVideoPlayer.
    @Test
    public void playsThroughVrView() throws Exception {
        startHost(null, null, null);
        JalvilixConfig.getInstance().ui.isVrPlayerActive = true;
        assertTrue(host.sdk.video.initPlayer(host, host.playerUI));
        host.sdk.video.load(new JSONObject().put("url", url("/media/clip.mp4")).put("isVod", true)
                .put("video_format", "mp4").toString(), JalvilixGlobals.VideoType.VIDEO_TYPE_URL);
        // VrVideoPlayer polls the view every 200 ms of real time: the looper clock is moved at about real speed.
        long end = System.currentTimeMillis() + 15000;
        while (!hasEvent("video VIDEO_ENDED") && System.currentTimeMillis() < end) {
            // Each pass moves the looper by 10 ms and sleeps for 10 ms, so looper time never runs
            // ahead of real time. The loop stops after 15 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(hasEvent("video VIDEO_ENDED"));
        assertTrue(host.events.toString(), hasEvent("video VIDEO_PREPARED"));
        // The pattern position=1\d{3} matches positions from 1000 to 1999, so a playhead must have
        // been reported during the clip's second second.
        assertTrue(host.events.toString(), host.events.stream().anyMatch(e -> e.matches("video VIDEO_PLAYHEAD .*position=1\\d{3}.*")));
        VrVideoView vr = find(host.playerUI, VrVideoView.class);
        assertEquals(View.VISIBLE, vr.getVisibility());
        // A position of at least 1900 means playback reached the final 100 ms of the two-second
        // clip.
        assertTrue(vr.getCurrentPosition() >= 1900);
        Field f = VrVideoView.class.getDeclaredField("player");
        f.setAccessible(true);
        assertTrue(((ExoPlayer) f.get(vr)).getVideoDecoderCounters().renderedOutputBufferCount > 10);
    }

    /**
     * Searches depth first in child order and returns the first view of the class, or null if
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }
}
