/*
 * Sends analytics events by appending them to a queue and flushing the whole queue, in arrival
 * order, once AnalyticsConfig.networkHost is known. Each queued field map becomes a URL via
 * ConfigClient.buildEventUrl and is passed to ConfigClient.sendRequest. dispatchCustomerPayload
 * separately sends a JSON body to a tracker-specific path chosen by event id.
 */
package com.jalvilix.androidsdk.cva.session;

import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.ConfigClient;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.Logger;
import com.jalvilix.androidsdk.config.MetadataKeys;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class EventDispatcher {
    private static final String logTag = "CVAEventDispatcher";
    /**
     * When true, drained payloads are discarded instead of sent, since each is already polled off
     * the queue.
     */
    private Boolean dispatchPaused = false;
    /**
     * FIFO of HashMap<String,String> event maps waiting for a network host.
     */
    private Queue pendingPayloads = new LinkedList();

    public String dispatchEvent(String eventId, Map<String, String> dataFields) {
        return this.dispatchEventWithFlag(eventId, dataFields, false);
    }

    /**
     * Copies dataFields, so adding e:id never touches the caller's map. eventId replaces any e:id
     * already present, and null dataFields throws in the HashMap constructor.
     */
    public String dispatchEventWithFlag(String eventId, Map<String, String> dataFields, Boolean lowPriority) {
        HashMap<String,String> pendingFields = new HashMap<String,String>(dataFields);
        pendingFields.put(MetadataKeys.eventId, eventId);
        pendingPayloads.add(pendingFields);

        // The event stays queued and "" is returned. The first dispatch after networkHost is set
        // flushes every queued event.
        if (AnalyticsConfig.getInstance().networkHost == null) {
            Logger.warn(EventDispatcher.logTag, "networkHost is not available. Event PayLoad is queued.");
            return "";
        }

        String reportUrl = "";
        // Returns the URL built for the last drained payload, which is null or "" if that build
        // failed.
        while (!pendingPayloads.isEmpty() ) {
            HashMap<String,String> payload = (HashMap<String,String>)pendingPayloads.poll();
            reportUrl = ConfigClient.buildEventUrl(AnalyticsConfig.getInstance().networkHost, payload);
            if (reportUrl == null || reportUrl.length() == 0) {
                Logger.warn(EventDispatcher.logTag, "Unable to send report.");
            }
            else {
                if (dispatchPaused) continue;
                String ts = String.valueOf(System.currentTimeMillis());
                // Joined with "&", so this relies on the built URL already carrying a query
                // string.
                reportUrl = reportUrl + "&ct=" + ts;
                ConfigClient.sendRequest(reportUrl);
            }
        }

        return reportUrl;
    }

    // return url string for put request
    public String dispatchCustomerPayload(String eventId, JSONObject payload, String trackerId, String contentId) {
        String requestUrl = null;

        String host = AnalyticsConfig.getInstance().networkHost;
        if (host == null) {
            Logger.warn(EventDispatcher.logTag, "networkHost is not available yet. " +
                    "Dispatching customer payload JsonObject failed.");
            return "";
        }

        if (eventId.equals(MetadataKeys.putContentStartMetadataEvent)) {
            requestUrl = host + "/v1alpha/trackers/" + trackerId + "/videos/" + contentId;
        }
        else if (eventId.equals(MetadataKeys.putProgramChangedMetadataEvent)) {
            requestUrl = host + "/v1alpha/trackers/" + trackerId + "/events/" + contentId;
        }
        else {
            return null;
        }

        String ts = String.valueOf(System.currentTimeMillis());
        // The path has no query string, so the timestamp starts one with "?".
        String withTS = requestUrl + "?ct=" + ts;
        ConfigClient.sendPayload(withTS, payload);

        return withTS;
    }

    public void setPaused(Boolean paused) {
    }
}
