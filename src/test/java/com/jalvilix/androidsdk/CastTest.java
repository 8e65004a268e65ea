package com.jalvilix.androidsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import org.junit.Test;

/** Chromecast from the host, as far as it runs here: no Google Play services, so no Cast framework module. */
public class CastTest extends HostTestBase {

    // Job 33: with the chromecast plugin on, CastContext can't load its module: initPlayer still
    // succeeds, no route button is shown, playback stays local and sdk.ccast has no session to send on.
    @Test
    public void castPluginWithoutCastFrameworkStaysLocal() throws Exception {
        startHost("{\"plugins\":{\"chromecast\":{\"appId\":\"CC1AD845\"}}}", url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_ENDED", 15000));
        assertTrue(hasEvent("video VIDEO_PREPARED Bundle[{duration=2000"));
        assertFalse(hasEvent("video CHROMECAST_"));
        assertFalse(hasRouteButton(host.playerUI));
        assertFalse(host.sdk.ccast.sendCustomMessage("{\"name\":\"PING\"}"));
    }

    private static boolean hasRouteButton(View v) {
        if (v instanceof MediaRouteButton) return v.getVisibility() == View.VISIBLE;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasRouteButton(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
