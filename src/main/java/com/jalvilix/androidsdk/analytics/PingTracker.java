/*
 * Turns content playhead updates into periodic ping requests for the current video. A ping URL
 * arrives through a smart-XML event of type videoView. Each non-ad playhead adds the time since
 * the previous playhead to a running total. When that total reaches the next step of an escalating
 * schedule, a URL with init and ct parameters is published as an internal event and the total
 * restarts. Loading a new video clears the URL, the total and the ping count, so a URL received
 * before that load is dropped.
 */
package com.jalvilix.androidsdk.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

public class PingTracker extends JalvilixEventListener {

    private static final String TAG = PingTracker.class.getSimpleName();
    private String pingUrl;
    /**
     * Seconds of watched time needed before each successive ping. The first entry is 0, so the
     * first small playhead step fires at once. After the last entry, every further ping waits 300
     * s.
     */
    private int[] pingIntervals = {0,5,10,15,30,60,120,180,300};
    private long lastPlayheadMs;
    private long accumulatedMs;
    private int pingCount;

    @Override

    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            if (!JalvilixConfig.getInstance().video.isAdTrackingEnabled) {
                return false;
            }

            // Ad playheads neither add time nor move the reference position.
            boolean isInAd = bundle.getBoolean("curIsAd");
            if (isInAd)
                return false;

            // No pings are counted until a videoView URL has arrived after the latest video load.
            if (pingUrl == null) return false;

            long playheadMs = bundle.getLong("ts");

            // A jump of more than 500 ms (e.g. a seek) only moves the reference position
            long playheadMsDiff = Math.abs(playheadMs - lastPlayheadMs);
            if( playheadMsDiff > 500 ){
                lastPlayheadMs = playheadMs;
                return false;
            }

            // Backward steps of up to 500 ms subtract here. Integer division truncates toward
            // zero, so a total of -400 ms still counts as 0 s below.
            accumulatedMs += (playheadMs - lastPlayheadMs);
            // The index is clamped to the last entry, so, for example, pingCount 9 uses index 8
            // and waits 300 s.
            int index = Math.min(pingCount, pingIntervals.length - 1);

            // Limit checks to integer accumulated seconds
            if( accumulatedMs/1000 >= pingIntervals[index] ){
                // init is 1 only for the first ping after a reset. ct reports the interval just
                // reached: 0 first, then 5, 10 and so on.
                int init = pingCount == 0 ? 1 : 0;
                int ct = pingIntervals[index];
                String url = pingUrl +"&init=" +init +"&ct=" +ct;
                accumulatedMs = 0;
                pingCount++;

                // On trigger, reset the accumulated time and publish ping request event.
                bundle.putString("reason", "videoView");
                bundle.putString("url", url);
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_PING_REQUEST, bundle);
            }
            // Updated on every counted tick, so the next difference is measured from here.
            lastPlayheadMs = playheadMs;
        }

        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle bundle) {
        if( event == SdkInfo.PlayerEvent.EVENT_SMART_XML ){
            String type = bundle.getString("type", "");
            // Other smart-XML types are only logged and leave the current URL unchanged.
            if (type.equalsIgnoreCase("videoView")) {
                pingUrl = bundle.getString("url", null);
            }
            AnvtLog.d(TAG, "SS Param "+type +"\turl" +bundle.getString("url", null));
        }
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extras) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS){
            // Reset when a new video is loaded
            resetState();
        }
        return super.onDataEvent(event, message, extras);
    }

    public void resetState() {
        lastPlayheadMs = 0;
        pingUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
