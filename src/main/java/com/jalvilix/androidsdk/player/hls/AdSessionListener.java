/*
 * Groups the events a player receives for a stitched stream with ad pods: stream start, VAST ad
 * and pod start, single ad start and end, and pod end. It also covers content chapter start and
 * end, seek requests, the list of ad positions and periodic playhead updates. Ads are addressed by
 * pod index and by ad index within the pod.
 */
package com.jalvilix.androidsdk.player.hls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks from StreamTracker to the player playing a stream with stitched ad pods. Times are in
 * seconds.
 */
public interface AdSessionListener {

    void onStreamStarted(double duration, JSONObject streamInfo);

    void onVastAdStarted(JSONObject vastJson, int podIndex, int podCount, double contentTime, double podDuration,
                         String type, double[] adDurations, int adIndex, double adDuration);

    void onAdPodStarted(int podIndex, int numAds, double podDuration, double[] adDurations, String type,
                        double contentTime, JSONArray tracking);

    void onAdStarted(int adIndex, double adDuration, JSONObject adInfo);

    void onAdEnded(int adIndex);

    void onAdPodEnded(JSONArray tracking);

    void onChapterStarted(int index, double duration, double contentStart);

    void onChapterEnded(int index, boolean graceful);

    void onSeekRequested(double streamTime, int fromBlock, int toBlock);

    void onAdListReceived(double[] contentStarts, double[] positions);

    void onAdPlayhead(double contentTime, double duration, double streamTime, int block, int disc, double skipRemaining);
}
