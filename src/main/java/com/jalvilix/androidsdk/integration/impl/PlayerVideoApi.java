/*
 * Implements the SDK's public video API on top of a single PlayerSession that initPlayer creates.
 * Most calls check that the session exists, then forward to it and return false, null or -1 when
 * initPlayer has not succeeded. Loading and stopping are asynchronous: load validates its input,
 * pushes the options, and queues STOP followed by a play request for the video type (preceded by a
 * PAL nonce request for MCP). CommandProcessor carries these out in order on its own thread, so a
 * true result only means the requests were queued. The session kept here is what CommandProcessor
 * reaches through getVideoSession.
 */
package com.jalvilix.androidsdk.integration.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.FloatRange;

import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.apiv2.PostPayload;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.integration.api.VideoAPI;
import com.jalvilix.androidsdk.integration.impl.CommandProcessor.PlaybackCommand;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.player.PlayerSession;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerVideoApi extends VideoAPI {

    private static final String TAG = JalvilixSDK.class.getSimpleName();

    private final JalvilixSdkImpl integration;
    /**
     * Set by load when the request is queued, not when playback starts; stays null until the first
     * MCP, MCP_DIRECT or URL load, and offline loads leave it unchanged.
     */
    private JalvilixGlobals.VideoType currentVideoType = null;

    @Override
    public JalvilixGlobals.VideoType getCurrentPlayingVideoType() {
        return currentVideoType;
    }

    /**
     * Null until initPlayer succeeds; every guard in this class tests it.
     */
    private PlayerSession videoSession = null;

    @Override
    public PlayerSession getVideoSession() {
        return videoSession;
    }

    public PlayerVideoApi(JalvilixSdkImpl integration) {
        this.integration = integration;
    }

    @Override
    public boolean initPlayer(Context context, JalvilixPlayerUI ui) {
        AnvtLog.d(TAG, "JalvilixSDK::initPlayer:");
        // Checked before any field is touched, so a rejected call leaves the previous UI and
        // session in place.
        if (context == null || ui == null) {
            AnvtLog.e(TAG, "Player initialization failed. Do not pass null parameters");
            return false;
        }

        integration.ui = ui;

        // Each call builds a fresh session and makes it the logging player.
        videoSession = new PlayerSession(context, integration.ui);
        AnvtLog.setPlayer(videoSession);

        // Index 0 puts the session ahead of listeners and handlers that were registered earlier.
        integration.videoEventListeners.add(0, videoSession);
        integration.eventHandlers.add(0, videoSession);


        videoSession.setupChromecast();

        // Set AdFullScreen Button Visibility
        integration.ui.player.setAdFullScreenButtonVisibility(View.GONE);
        integration.ui.player.setAdFullScreenButtonEnabled(false);

        integration.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PLAY, null);
        integration.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PAUSE, null);

        // Make Full Screen Button Visible
        integration.ui.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.VISIBLE);

        integration.localListener.attachUi(ui);

        // The PAL manager is optional: lookup exceptions are swallowed and the UI is attached only
        // when a manager is found.
        PalManager palManager = null;
        try {
            palManager = (PalManager) integration.localListener.getTracker(PalManager.class.getName());
        } catch (Exception ignored){ }

        if (palManager != null) {
            palManager.attachUi(integration.ui);
        }
        // Runs only after the session, UI and trackers are wired.
        integration.startSdk();
        return true;
    }

    @Override
    public String[] getCaptionsLanguageList() {
        AnvtLog.d(TAG, "JalvilixSDK::getCaptionsLanguageList:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return null;
        }
        return videoSession.getClosedCaptionLanguages();
    }

    @Override
    public boolean setCaptionsLanguage(String language) {
        AnvtLog.d(TAG, "JalvilixSDK::setCaptionLanguage: " + language);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.selectCaptionLanguage(language);
    }

    @Override
    public JSONObject getStatus() {
        AnvtLog.d(TAG, "JalvilixSDK::getStatus:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return null;
        }
        return videoSession.getVideoStatus2();
    }

    @Override
    public double getStreamTimeFromContentTime(double contentTime) {
        AnvtLog.d(TAG, "JalvilixSDK::getStreamTimeFromContentTime:" + contentTime);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return -1;
        }
        return videoSession.getStreamTimeFromContentTime(contentTime);
    }

    @Override
    public float getVolume() {
        AnvtLog.d(TAG, "JalvilixSDK::getVolume:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return -1;
        }
        return videoSession.getVolume();
    }

    @Override
    public boolean goLive() {
        AnvtLog.d(TAG, "JalvilixSDK::goLive:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.goLive();
    }


    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType type) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + type);
        // These two overloads use the shared default options and, unlike the overloads taking
        // options, leave integration.failoverFlag unchanged.
        return load(videoId, type, JalvilixPlaybackOptions.getInstance(), false, null);
    }

    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType type, String videoToken) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + type + " | " + videoToken);
        return load(videoId, type, JalvilixPlaybackOptions.getInstance(), false, videoToken);
    }

    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType type, JalvilixPlaybackOptions options) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + type);
        // Resets the failover flag because a caller-initiated load is not a failover retry.
        integration.failoverFlag = false;
        return load(videoId, type, options, false, null);
    }

    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType type, JalvilixPlaybackOptions options, String videoToken) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + type);
        integration.failoverFlag = false;
        return load(videoId, type, options, false, videoToken);
    }

    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType type, JalvilixPlaybackOptions options, boolean isFailover, String videoToken) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + type + " | failover:" + isFailover + " | token:" + videoToken);
        // Records failover time
        integration.lastFailoverTime = System.currentTimeMillis();
        // The failover time is recorded before validation, so even a rejected call updates it.
        if (videoId == null || videoId.isEmpty()) {
            AnvtLog.e(TAG, "Please don't set video to null.");
            return false;
        }

        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        integration.dispatchDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);

        // The result is ignored: with null options this logs and returns false, but the load
        // continues and null is passed to STOP as the payload, which makes CommandProcessor stop
        // unconditionally.
        updatePlaybackOptions(options);

        // Stop whatever is currently in this session.
        integration.queueRequest(PlaybackCommand.STOP, null, options);

        try {
            AnvtLog.d(TAG, "JalvilixSDK::load() JalvilixConfig: " + JalvilixConfig.toJSON().toString(1));
            AnvtLog.d(TAG, "JalvilixSDK::load() JalvilixPlaybackOptions: " + options);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle evt = new Bundle();
        evt.putString("mcpId", videoId);
        // Stored only when non-empty, so CommandProcessor's getString("videoToken") yields null
        // for a missing or empty token.
        if (videoToken != null && videoToken.length() > 0) {
            evt.putString("videoToken", videoToken);
        }
        evt.putBoolean("isFailover", isFailover);

        // For MCP the nonce request is queued ahead of PLAY_MCP, so the nonce exists when PLAY_MCP
        // reads it. A type that matches no branch, such as null, queues only the STOP and still
        // returns true.
        if (type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP) {
            try {
                PalManager palManager = (PalManager) integration.localListener.getTracker(PalManager.class.getName());
                if(palManager != null && palManager.isActive()) {
                    integration.queueRequest(PlaybackCommand.PAL_GENERATE_NONCE, evt, options);
                }
            } catch (Exception ignored){ AnvtLog.d(TAG, "JalvilixSDK::load() Analytics Manager is not available"); }

            integration.queueRequest(PlaybackCommand.PLAY_MCP, evt, options);
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_MCP;
        } else if(type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_OFFLINE) {
            integration.queueRequest(PlaybackCommand.PLAY_MCP_OFFLINE, evt, options);

        } else if (type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT) {
            integration.queueRequest(PlaybackCommand.PLAY_MCP_DIRECT, evt, options);
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT;
        } else if (type == JalvilixGlobals.VideoType.VIDEO_TYPE_URL) {
            integration.queueRequest(PlaybackCommand.PLAY_URL, evt, options);
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_URL;
        }

        // Publishes the same argument bundle that the play request received.
        JalvilixSDK.publishInternalEvent(PlayerEvent.LOAD_REQUESTED, evt);

        return true;
    }

    @Override
    public boolean mute() {
        AnvtLog.d(TAG, "JalvilixSDK::mute:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.mute();
    }

    @Override
    public boolean pause() {
        AnvtLog.d(TAG, "JalvilixSDK::pause:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.pause3();
    }

    @Override
    public boolean resume() {
        AnvtLog.d(TAG, "JalvilixSDK::resume:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.resume3();
    }

    @Override
    public boolean seek(int percentage) {
        AnvtLog.d(TAG, "JalvilixSDK::seek: " + percentage);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        // Values above 100 are clamped to 98, so 150 seeks to 98%; negative values pass through
        // unchanged.
        if (percentage > 100) {
            percentage = 98;
        }
        return videoSession.seekVideoPercent(percentage);
    }

    @Override
    public boolean seek(float seconds) {
        AnvtLog.d(TAG, "JalvilixSDK::seekVideo: " + seconds);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        // Converts to milliseconds by truncation; for example, 12.3456 s becomes 12345 ms.
        return videoSession.requestSeek((long) (seconds * 1000));
    }

    @Override
    public boolean seek(long timestamp) {
        AnvtLog.d(TAG, "JalvilixSDK::seekVideo: " + timestamp);
        // This overload is for live streams only: it needs a current playable, and a VOD playable
        // is refused.
        if (videoSession == null || videoSession.getLastPlayable() == null) {
            AnvtLog.e(TAG, "Player is not initialized or no current playable");
            return false;
        } else if (videoSession.getLastPlayable().isVod()) {
            AnvtLog.e(TAG, "This seek() is exclusive to Live. Abandoning seek operation.");
            return false;
        }

        return videoSession.seekTo(timestamp);
    }

    @Override
    public boolean setVolume(float level) {
        AnvtLog.d(TAG, "JalvilixSDK::setVolume: " + level);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.setVolume(level);
    }

    @Override
    public boolean stop() {
        AnvtLog.d(TAG, "JalvilixSDK::stop: ");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        // A null payload means CommandProcessor stops without the going-to-live check; true only
        // means the request was queued.
        integration.queueRequest(PlaybackCommand.STOP, null, null);

        return true;
    }

    @Override
    public boolean unmute() {
        AnvtLog.d(TAG, "JalvilixSDK::unmute: ");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.unmute();
    }

    @Override
    public boolean updateSsaiSession() {
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        Playable playable = videoSession.getLastPlayable();
        String dcsSessionId = videoSession.getSessionId();
        // An update needs a current playable with a non-empty update URL and a session id from the
        // player.
        if (playable == null || playable.getUpdateUrl().isEmpty() || dcsSessionId == null) {
            AnvtLog.e(TAG, "SSAI session cannot be updated unless a playback session is in progress.");
            return false;
        }

        // Every {{DCS_SESSION_ID}} placeholder in the URL is replaced. The POST result is not
        // checked, so the method returns true once the request is sent.
        JalvilixNetwork.wpostString(playable.getUpdateUrl().replace("{{DCS_SESSION_ID}}",
                dcsSessionId), PostPayload.createAdPayload().toString(), "application/json");

        return true;
    }


    @Override
    public boolean updatePlaybackOptions(JalvilixPlaybackOptions playbackOptions) {
        AnvtLog.d(TAG, "JalvilixSDK::updatePlaybackOptions: " + playbackOptions);
        if (playbackOptions == null) {
            AnvtLog.e(TAG, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }

        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // customData and chromecastUserData are each optional and are forwarded independently as
        // string events.
        if (playbackOptions.customData != null) {
            Bundle userData = new Bundle();
            userData.putString("userData", playbackOptions.customData.toString());
            integration.dispatchCommandEvent(PlayerEvent.EVENT_USER_DATA, userData);
        }

        if (playbackOptions.chromecastUserData != null) {
            Bundle chromecastUserData = new Bundle();
            chromecastUserData.putString("chromecastUserData", playbackOptions.chromecastUserData.toString());
            integration.dispatchCommandEvent(PlayerEvent.EVENT_CHROMECAST_USER_DATA, chromecastUserData);
        }

        return true;
    }

    @Override
    public boolean newProgramMetadataAvailable(String customMetadata) {
        AnvtLog.d(TAG, "JalvilixSDK::newProgramMetadataAvailable: " + customMetadata);

        // A null videoSession ends up as the NullPointerException caught below, which returns
        // false.
        Playable currentLivePlayable = null;
        try {
            currentLivePlayable = videoSession.getLastPlayable();
        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
            AnvtLog.e(TAG, "Error trying to find content playable");
            return false;
        }

        if (currentLivePlayable == null || currentLivePlayable.isVod()) {
            AnvtLog.e(TAG, "Triggering Program Metadata flow is for Live stream only.");
            return false;
        }

        Bundle evt = new Bundle();
        evt.putString("metaDataString", customMetadata);
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "External metadata: " + customMetadata, evt);
        return true;
    }

    /** Set the speed of the player.
     *
     * @param speed float value. Relevant range is from 0.5 to 2.0
     */
    @Override
    public void setPlaybackRate(@FloatRange(from = MIN_PLAYBACK_SPEED, to = MAX_PLAYBACK_SPEED)float speed) throws IndexOutOfBoundsException{
        AnvtLog.d(TAG, "JalvilixSDK::setPlaybackRate:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return;
        }

        // The range check comes after the session check, so on an uninitialized player even an
        // out-of-range speed returns silently; otherwise a bad value throws with the speed shown
        // to one decimal place.
        if (speed < MIN_PLAYBACK_SPEED || speed > MAX_PLAYBACK_SPEED) {
            throw new IndexOutOfBoundsException(String.format("Incorrect speed value: %.1f. Speed should be " +
                    "in range from %.1f to %.1f.", speed, MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED));
        }

        videoSession.setPlaybackSpeed(speed);
    }

    /** Get the current speed of the player.
     *
     * @return float value. Relevant range is from 0.5 to 2.0
     */
    @Override
    public float getPlaybackRate() {
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            // -1 marks an uninitialized player, since a real rate is never negative.
            return -1f;
        }
        return videoSession.getPlaybackRate();
    }

    @Override
    public boolean skipAd() {
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        return videoSession.skipAd();
    }

}
