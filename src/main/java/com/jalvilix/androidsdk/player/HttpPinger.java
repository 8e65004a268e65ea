/*
 * Sends the GET requests asked for by EVENT_PING_REQUEST events on a background thread. onEvent
 * appends each request to pendingPings and notifies under that list's monitor. PingerThread,
 * created and started by reset, waits on the same monitor and takes requests in arrival order, so
 * nothing is sent before reset has run. close stops the loop by clearing running.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * An internal class for asynchronously sending http GET requests in the background.
 */
public class HttpPinger extends PlayerLifecycle implements SdkInfo.EventListener {
    private final String TAG = "HttpPinger";
    /**
     * Requests waiting to be sent, oldest first; every access holds this list's monitor, which
     * also carries the wait and notify signalling.
     */
    private final ArrayList<PingRequest> pendingPings = new ArrayList<PingRequest>();
    /**
     * Cleared only by close; the thread checks it at least every 300 ms.
     */
    private boolean running = true;
    private PingerThread pingerThread;

    @Override
    public void reset() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        pingerThread = new PingerThread();
        pendingPings.clear();
    }

    @Override
    public void close() {
        // Clearing running before the join lets the waiting thread leave its loop; the join waits
        // at most 10 ms, so close does not wait for a request in progress.
        running = false;
        super.close();
        if (pingerThread != null && pingerThread.isAlive()) {
            try {
                pingerThread.join(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle extra) {
        if (event == SdkInfo.PlayerEvent.EVENT_PING_REQUEST) {
            // Requests are dropped when ad tracking is disabled in the config or when reason or
            // url is missing.
            if (!JalvilixConfig.getInstance().video.isAdTrackingEnabled) { return false; }
            String reason = extra.getString("reason");
            String url = extra.getString("url");
            if (reason == null || url == null) { return false; }
            PingRequest newRequest = new PingRequest(reason, url);
            synchronized (pendingPings) {
                AnvtLog.d(TAG, "Ping request received for: " + reason);
                pendingPings.add(newRequest);
                pendingPings.notify();
            }
        }
        return false;
    }

    private class PingerThread extends Thread {
        public PingerThread() {
            super("PingerThread");
            AnvtLog.d(TAG, "Pinger thread is created");
            start();
        }

        @Override
        public void run() {
            while (running) {
                PingRequest request;
                synchronized (pendingPings) {
                    while (pendingPings.size() == 0 && running) {
                        try {
                            // The timed wait lets the thread notice running turning false within
                            // 300 ms even without a notify.
                            pendingPings.wait(300);
                        } catch (InterruptedException e) {
                            // Plow on...
                        }
                    }
                    if (!running) {
                        AnvtLog.d(TAG, "Pinger is terminated.");
                        return;
                    }
                    // Removing index 0 sends requests in the order they arrived.
                    request = pendingPings.remove(0);
                    pendingPings.notify();
                }
                synchronized (this) {
                    AnvtLog.d(TAG, "Pinging for : " + request.reason);
                    long startTime = (new Date()).getTime();
                    String response = JalvilixNetwork.wgetText(request.url, 3);
                    long waitTime = (new Date()).getTime() - startTime;

                    if (response == null) {
                        AnvtLog.i(TAG, "PINGING FAILED. " + request.reason + " ==> " + request.url);
                    } else if (!request.reason.equalsIgnoreCase("Index update")) {
                        AnvtLog.i(TAG, "Pinged for " + request.reason  + " in " + waitTime + " ms: " + request.url);
                    }
                }
            }
            AnvtLog.d(TAG, "Pinger is terminated.");
        }
    }

    private class PingRequest {
        private PingRequest(String reason, String url) {
            this.reason = reason;
            this.url = url;
        }
        private String reason;
        private String url;
    }
}
