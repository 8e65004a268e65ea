/*
 * Keeps per-video quality counters and sends each beacon as a GET on one background thread.
 * VIDEO_LOAD_SUCCESS resets the counters and sends init. Startup time runs from the load to the
 * first VIDEO_STARTED, and rebuffer intervals are measured only after that start. Every beacon
 * carries the current playhead, rebuffer count, total rebuffer time and bitrate switch count, plus
 * an optional event-specific pair and the mapped macro values. After release, beacons are still
 * built but never queued.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.configs.AkamaiQosConfig;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Akamai QoS: measures startup time, rebuffering, bitrate switches and errors of each video and
 * sends them as GET beacons to plugins/akamaiqos/configUrl, with the plugin's "mapping" entries
 * (macros resolved) as extra parameters. Beacons: init (load), start, rebuffer, error, complete.
 */
public class AkamaiQosTracker extends JalvilixEventListener {

    private static final String TAG = "AkamaiQosTracker";

    /**
     * configUrl and mapping are read from this object on every beacon.
     */
    private final AkamaiQosConfig config = new AkamaiQosConfig();
    /**
     * A single thread sends beacons one at a time, in the order they were queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Times are wall-clock milliseconds, except playheadMs, which is the player's position. A
     * bufferStartMs of 0 means no rebuffer is open.
     */
    private long loadTimeMs, bufferStartMs, rebufferMs, playheadMs;
    private int rebufferCount, bitrateSwitches;
    private boolean started;

    public AkamaiQosTracker(Context context) {
        AnvtLog.d(TAG, "Akamai QoS beacons to " + config.getParam(JalvilixConfig.AkamaiQosParam.configUrl.toString()));
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent ev, String param, Bundle extra) {
        if (ev == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // Startup time is measured from this moment.
            loadTimeMs = System.currentTimeMillis();
            bufferStartMs = rebufferMs = playheadMs = 0;
            rebufferCount = bitrateSwitches = 0;
            started = false;
            sendBeacon("init", null, null);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent ev, Bundle extra) {
        switch (ev) {
            case VIDEO_STARTED:
                if (!started) {
                    started = true;
                    // For example, a load at 1000 and a first start at 3500 give a startupTime of
                    // 2500. Only the first start after a load sends this beacon.
                    sendBeacon("start", "startupTime", String.valueOf(System.currentTimeMillis() - loadTimeMs));
                }
                break;
            case VIDEO_PLAYHEAD:
                playheadMs = extra.getLong("ts");
                break;
            case VIDEO_BUFFERING_STARTED:
                // Buffering before the first start is startup time, not rebuffering.
                if (started) {
                    bufferStartMs = System.currentTimeMillis();
                }
                break;
            case VIDEO_BUFFERING_COMPLETED:
                // A completion with no recorded buffering start is ignored, which covers buffering
                // before the first start.
                if (bufferStartMs > 0) {
                    long duration = System.currentTimeMillis() - bufferStartMs;
                    rebufferCount++;
                    rebufferMs += duration;
                    bufferStartMs = 0;
                    // For example, buffering from 5000 to 5800 gives a duration of 800: the count
                    // rises by 1 and the total by 800.
                    sendBeacon("rebuffer", "rebufferDuration", String.valueOf(duration));
                }
                break;
            case VIDEO_BITRATE_CHANGED:
                bitrateSwitches++;
                break;
            case VIDEO_PLAYBACK_ERROR:
                // The value is errorType, else message, else the empty string.
                sendBeacon("error", "errorType", extra.getString("errorType", extra.getString("message", "")));
                break;
            case VIDEO_ENDED:
                // started is cleared, so a repeated VIDEO_ENDED sends no second complete beacon.
                if (started) {
                    sendBeacon("complete", null, null);
                    started = false;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void sendBeacon(String event, String key, String value) {
        String beaconUrl = config.getParam(JalvilixConfig.AkamaiQosParam.configUrl.toString());
        // A value starting with "[" is the unset placeholder from
        // JalvilixConfig.createDefaultJSON, so the beacon is dropped.
        if (beaconUrl == null || beaconUrl.isEmpty() || beaconUrl.startsWith("[")) {
            AnvtLog.w(TAG, "No configUrl, QoS beacon dropped: " + event);
            return;
        }
        Uri.Builder uri = Uri.parse(beaconUrl).buildUpon()
                .appendQueryParameter("event", event)
                .appendQueryParameter("playhead", String.valueOf(playheadMs / 1000))
                .appendQueryParameter("rebufferCount", String.valueOf(rebufferCount))
                .appendQueryParameter("rebufferTime", String.valueOf(rebufferMs))
                .appendQueryParameter("bitrateSwitches", String.valueOf(bitrateSwitches));
        if (key != null) {
            uri.appendQueryParameter(key, value);
        }
        // Mapping entries are resolved again for every beacon; without a MacroManager instance no
        // mapped parameters are added.
        if (config.mapping != null && MacroManager.getInstance() != null) {
            for (Map.Entry<String, String> entry : MacroManager.getInstance().buildMacrosFromJson(config.mapping).entrySet()) {
                uri.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        final String url = uri.toString();
        // Once the listener is released, the URL is built but not sent.
        if (!lifecycleState) {
            sender.execute(() -> {
                // The request runs on the sender thread, never on the event caller's thread.
                JalvilixNetwork.wgetText(url, 1);
                AnvtLog.d(TAG, "QoS beacon sent: " + url);
            });
        }
    }

    @Override
    public void release() {
        super.release();
        // super.release sets lifecycleState first, so sendBeacon stops queuing before the executor
        // refuses new tasks. Beacons already queued still run.
        sender.shutdown();
    }
}
