/*
 * Turns player events about the current client-side VAST ad into tracking pings and ad progress
 * events. setVast installs an ad, resets its start and quartile state, and announces the ad's id,
 * title, description and icons. onVideoEvent and onEvent then map playback and click events to
 * tracking keys, each publishing one EVENT_PING_REQUEST per URL stored under that key. Every
 * public method is synchronized on the instance, and events are ignored while no ad is set or
 * after the lifecycle is closed.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the client-side VAST ad being played: sends its tracking URLs (impression, start,
 * quartiles, complete, pause/resume, mute/unmute, skip, click, icon view/click) as
 * EVENT_PING_REQUEST, and publishes the ad quartile events. Set per ad through setVast; the ad
 * ends with VIDEO_ENDED or STREAMINFO_AD_SKIPPED.
 */
public class VastManager extends PlayerLifecycle implements SdkInfo.EventListener, JalvilixGlobals.JalvilixVideoEventListener {
    private static final String TAG = "VastManager";

    /**
     * Current ad; null between ads, which makes both listener methods return at once.
     */
    private VastAd vast;
    /**
     * True once impression, creativeview and start have been pinged for the current ad.
     */
    private boolean started;
    /**
     * Quartile steps already sent for the current ad, from 0 to 4; the fourth step is completion.
     */
    private int quartilesReached;

    public synchronized void setVast(VastAd vast) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        // A null ad only clears the state and publishes nothing.
        this.vast = vast;
        this.started = false;
        this.quartilesReached = 0;

        if (vast != null) {
            // Same event the stream ad paths publish, so the "why this ad" icon and the ad macros
            // also work for client-side ads.
            Bundle bundle = new Bundle();
            bundle.putString("adid", vast.getAdID());
            bundle.putString("adTitle", vast.getAdTitle());
            bundle.putString("adDescription", vast.getAdDescription());
            try {
                JSONObject json = new JSONObject();
                json.put("ad_id", vast.getAdID());
                json.put("ad_title", vast.getAdTitle());
                json.put("ad_description", vast.getAdDescription());
                // The icons string must parse as a JSON array; if it or any put fails, the "vast"
                // entry is left out and the event is still published with the three plain strings.
                json.put("icons", new JSONArray(vast.getIconsJsonArrayString()));
                bundle.putString("vast", json.toString());
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Unable to build the VAST info: " + e.getMessage());
            }
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD, bundle);
        }
    }

    public synchronized String getClickThroughUrl() {
        if (vast == null) {
            return null;
        }
        // Only the first clickthrough URL is used; a missing or empty list gives null.
        ArrayList<String> urls = vast.getTrackers().get("clickthrough");
        return (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
    }

    public synchronized String getIconClickThroughUrl() {
        return (vast != null) ? vast.getIconClickThroughUrl() : null;
    }

    @Override
    public synchronized boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        if (vast == null || isClosed()) {
            return false;
        }

        switch (event) {
            case VIDEO_STARTED:
                // startAd acts once per ad, so both VIDEO_STARTED and the first playhead may call
                // it.
                startAd();
                break;
            case VIDEO_PLAYHEAD:
                // The first playhead also counts as the start, in case VIDEO_STARTED came in
                // before setVast.
                startAd();
                // A missing bundle or a duration of zero or less skips quartile tracking, since
                // the fraction needs a positive duration.
                if (extra != null && vast.getDuration() > 0) {
                    // An ad playable runs under a stream tracker, which puts the position in the
                    // ad under "ots" ("ts" is the content time).
                    double fraction = (double) extra.getLong("ots", extra.getLong("ts")) / vast.getDuration();
                    trackQuartiles(fraction);
                }
                break;
            case VIDEO_PAUSED:
                ping("pause");
                break;
            case VIDEO_RESUMED:
                ping("resume");
                break;
            case VIDEO_MUTED:
                ping("mute");
                break;
            case VIDEO_UNMUTED:
                ping("unmute");
                break;
            case VIDEO_ENDED:
                if (started) {
                    // On a normal end, any quartiles still owed plus completion are sent, but only
                    // for an ad that was started.
                    trackQuartiles(1.0);
                }
                // Clearing the ad ends tracking; later events are ignored until setVast is called
                // again.
                vast = null;
                break;
            case STREAMINFO_AD_SKIPPED:
                ping("skip");
                // A skip sends no remaining quartiles and no completion.
                vast = null;
                break;
            default:
                break;
        }
        // Always returns false.
        return false;
    }

    @Override
    public synchronized boolean onEvent(SdkInfo.PlayerEvent event, Bundle extra) {
        if (vast == null || isClosed()) {
            return false;
        }

        switch (event) {
            case EVENT_VAST_CLICKED:
                ping("clicktracking");
                break;
            case EVENT_VAST_ICON_DISPLAYED:
                // Icon view and icon click use their own URL lists from the ad rather than the
                // trackers map.
                pingUrls(vast.getIconViewTrackingUrls(), "iconviewtracking");
                break;
            case EVENT_VAST_ICON_CLICKED:
                pingUrls(vast.getIconClickTrackingUrls(), "iconclicktracking");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected synchronized void reset() {
        vast = null;
        started = false;
        quartilesReached = 0;
    }

    /**
     * Runs at most once per ad; the three start pings go out in this order.
     */
    private void startAd() {
        if (started) {
            return;
        }
        started = true;
        ping("impression");
        ping("creativeview");
        ping("start");
    }

    /**
     * Sends each quartile once, in order, up to the given share of the ad's duration; 1.0 sends
     * the completion.
     */
    private void trackQuartiles(double fraction) {
        // Loops so that one large jump sends every skipped quartile in order: a fraction of 0.8
        // with none reached sends steps 1, 2 and 3, then stops because 0.8 < 1.0.
        while (quartilesReached < 4 && fraction >= (quartilesReached + 1) * 0.25) {
            quartilesReached++;
            switch (quartilesReached) {
                case 1:
                    ping("firstquartile");
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_25_PERCENT, null);
                    break;
                case 2:
                    ping("midpoint");
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_50_PERCENT, null);
                    break;
                case 3:
                    ping("thirdquartile");
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_75_PERCENT, null);
                    break;
                // Reached only for step 4, since the loop never goes past 4.
                default:
                    ping("complete");
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_COMPLETE, null);
                    break;
            }
        }
    }

    private void ping(String trackingEvent) {
        // vast is non-null here because every caller runs after the listener methods' null check;
        // a key with no trackers sends nothing.
        pingUrls(vast.getTrackers().get(trackingEvent), trackingEvent);
    }

    private void pingUrls(List<String> urls, String reason) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            // The reason names the VAST event the URL belongs to, e.g. "VAST midpoint".
            bundle.putString("reason", "VAST " + reason);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_PING_REQUEST, bundle);
        }
    }
}
