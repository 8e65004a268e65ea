/*
 * Wraps one CvaSession per process behind playback-oriented methods, each forwarding to a single
 * session call. Metadata setters first convert the caller's Object-valued maps to String maps with
 * MapConverter. CvaManager drives it: init on SDK ready, then load, start, playhead, ad and
 * interaction calls during playback, and onSessionEnd when a video ends.
 */
package com.jalvilix.androidsdk.tracking.cva.client;

import android.content.Context;

import com.jalvilix.androidsdk.config.AppContext;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.MapConverter;
import com.jalvilix.androidsdk.cva.session.CvaSession;

import java.util.HashMap;

/**
 * CloudAnalyticsClient class is designed using the facade pattern.
 * It hides the underlying session object that does the event tracking related with video playback.
 */
public class CloudAnalyticsClient {
    /**
     * Created once in the constructor. Because the client is a singleton, every caller shares this
     * one session.
     */
    private CvaSession tracker;
    /**
     * One instance per process. The first getInstance call fixes trackerId, configServerUrl and sessionKey,
     * and later arguments are ignored. The null check is not synchronized.
     */
    private static CloudAnalyticsClient instance;

    /**
     * Stores the context, then returns the singleton instance of CloudAnalyticsClient.
     */
    public static CloudAnalyticsClient getInstance(Context context, String trackerId, String configServerUrl, String sessionKey) {
        // The static context is overwritten on every call, even when the instance already exists.
        AppContext.context = context;
        return getInstance(trackerId, configServerUrl, sessionKey);
    }

    /**
     * Creates the singleton instance of CloudAnalyticsClient on first call and returns it.
     */
    public static CloudAnalyticsClient getInstance(final String trackerId, final String configServerUrl, String sessionKey) {
        if(instance==null) {
            instance = new CloudAnalyticsClient(trackerId, configServerUrl, sessionKey);
        }
        return instance;
    }

    /**
     * Private constructor; instances are obtained through getInstance.
     */
    private CloudAnalyticsClient(final String trackerId, final String configServerUrl, final String sessionKey) {
        this.tracker = new CvaSession(trackerId, configServerUrl, sessionKey);
    }

    /**
     * Returns the version of this client
     */
    public String getVersion() {
        // Returns a fixed literal, which CvaManager logs after creating the client.
        return "v1.a.0.3";
    }

    /**
     * Sends the player-loaded event. CvaManager calls it once, on SDK ready.
     */
    public void init() {
      this.tracker.sendPlayerLoaded();
    }

    public void onLoadStarted() {
        // CvaManager calls this when a video load begins.
        this.tracker.markStartTime();
    }

    public void onVideoStarted() {
        this.tracker.sendVideoStart();
    }

    /**
     * Sends the media map as the session's content metadata. setContentMetadata, by contrast,
     * sends a content start with its map.
     */
    public void setMediaMetadata(HashMap<String, Object> map) {
        HashMap<String, String> data = MapConverter.convert(map);
        this.tracker.sendContentMetadata(data);
    }

    public void setContentMetadata(HashMap<String, Object> map) {
        HashMap<String, String> data = MapConverter.convert(map);
        this.tracker.sendContentStart(data);
    }

    public void onContentEnded() {
        this.tracker.sendContentEnd();
    }

    public void onError() {
        // Used for both playback errors and video load failures.
        this.tracker.sendPlayFail();
    }

    public void onBufferingStarted() {
        this.tracker.sendRebuffer();
    }

    public void onBufferingEnded() {
        this.tracker.onEmpty();
    }

    /**
     * Sends video complete. CvaManager then skips onVideoEnd when that session ends.
     */
    public void onPlaylistCompleted() {
        this.tracker.sendVideoComplete();
    }

    public void setCustomMetadata(HashMap<String, Object> map) {
        HashMap<String, String> data = MapConverter.convert(map);
        this.tracker.addCustomData(data);
    }

    public void setAdMetadata(HashMap<String, Object> map) {
        HashMap<String, String> data = MapConverter.convert(map);
        // Sends the ad start event together with the converted map, so ad metadata must be filled
        // before this call.
        this.tracker.sendAdStart(data);
    }

    public void onAd25Percent() {
        this.tracker.sendAdFirstQuarter();
    }

    public void onAd50Percent() {
        this.tracker.sendAdSecondQuarter();
    }

    public void onAd75Percent() {
        this.tracker.sendAdThirdQuarter();
    }

    public void onAdStart() {
        this.tracker.sendAdSkip();
    }

    public void onAdEnd() {
        this.tracker.sendAdComplete();
    }

    public void onPause() {
        this.tracker.sendPauseInteraction();
    }

    public void onVideoEnd() {
        // CvaManager calls this from its delayed session end, just before onSessionEnd.
        this.tracker.sendStopInteraction();
    }


    public void onResume() {
        this.tracker.sendPlayInteraction();
    }

    public void onSeekStarted() {
        this.tracker.sendSeekInteraction();
    }

    public void setProgramMetadata(HashMap<String, Object> map) {
        HashMap<String, String> data = MapConverter.convert(map);
        this.tracker.sendProgramChanged(data);
    }

    public void setStringMetadata(HashMap<String, String> map) {
        this.tracker.onEmptyMap(map);
    }

    public void onPlayhead(long timeElapsed, long duration) {
        // Values pass through unchanged. CvaManager supplies seconds, and 0 as the duration for
        // non-VOD streams.
        this.tracker.updatePlayTime(timeElapsed, duration);
    }

    public void onBitrateChanged(String bitrate) {
        // Receives the bitrate already converted to text, for example "0" when the player gave
        // none.
        this.tracker.setBitrate(bitrate);
    }

    public void setLocation(String latitude, String longitude) {
        this.tracker.setCustomParam(latitude, longitude);
    }

    public void onStop() {
        this.tracker.onAppTerminated();
    }

    public void onSessionEnd() {
        // Resets the session. CvaManager calls this at the close of each playback session, after
        // which a new video start is sent.
        this.tracker.reset();
    }

}
