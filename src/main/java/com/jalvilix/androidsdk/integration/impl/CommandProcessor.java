/*
 * Runs a background loop that takes Request objects off the integration's shared pendingEvents
 * queue and carries each one out according to its PlaybackCommand type. The loop lasts while
 * integration.running is true, waiting up to 50 ms on the queue whenever it is empty. Play
 * requests fetch a playlist or offline media item and hand it to the player session from
 * integration.video. Adobe requests are forwarded as command events, and feed requests download
 * each URL and publish the text as a data event. Requests are handled one at a time in queue
 * order, so the STOP, nonce and play requests that PlayerVideoApi.load queues run in that
 * sequence.
 */
package com.jalvilix.androidsdk.integration.impl;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.JalvilixApiV2;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.integration.models.Request;
import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;
import com.google.android.exoplayer2.MediaItem;

import java.util.ArrayList;

/**
 * Holds no state of its own besides the integration reference, so all coordination with callers
 * goes through that object's queue, running flag and video API.
 */
public class CommandProcessor implements Runnable {
    /**
     * Logs under the public SDK class's simple name, so these messages share a tag with the rest
     * of the SDK.
     */
    private static final String TAG = JalvilixSDK.class.getSimpleName();

    // Commands queued for background processing
    public enum PlaybackCommand {
        ADOBE_CHECK_AUTHN,
        ADOBE_LOGIN,
        ADOBE_LOGIN_TEMPPASS,
        ADOBE_LOGOUT,
        ADOBE_SET_SELECTED_MVPD,
        JALVILIX_GET_MCP_FEED,
        /**
         * Handled before a following PLAY_MCP request so the nonce is already generated when
         * PLAY_MCP reads it.
         */
        PAL_GENERATE_NONCE,
        PLAY_MCP,
        PLAY_MCP_OFFLINE,
        PLAY_MCP_DIRECT,
        PLAY_URL,
        STOP,
        HANDLE_NEW_EVENT,
    }

    private final JalvilixSdkImpl integration;
    public CommandProcessor(JalvilixSdkImpl integration) {
        this.integration = integration;
    }

    @Override
    public void run() {
        // The flag is rechecked on every pass, and the wait is timed, so a cleared flag is noticed
        // within about 50 ms even if nobody notifies the queue.
        while (integration.running) {
            // Handle asynchronous events
            Request evt = null;
            // Holding the queue's monitor is required for wait(), which would otherwise throw
            // IllegalMonitorStateException; it also keeps removeFirst from racing with other code
            // that locks the queue.
            synchronized (integration.pendingEvents) {
                if (integration.pendingEvents.isEmpty() && integration.running) {
                    try {
                        // If there isn't an event in the queue, wait for notify
                        integration.pendingEvents.wait(50);
                    } catch (InterruptedException exc) {
                        // don't care
                    }
                }
                // Checked again because the wait can end by timeout, or by a spurious wakeup, with
                // nothing queued.
                if (!integration.pendingEvents.isEmpty()) {
                    evt = integration.pendingEvents.removeFirst();
                }
            }

            if (evt != null) { // Null when the wait ended with an empty queue
                // The nonce is fetched synchronously on this thread, so any request behind it
                // waits until the fetch finishes.
                if (evt.requestType == PlaybackCommand.PAL_GENERATE_NONCE) {
                    PalManager palManager = getPalManager();
                    if (palManager != null && palManager.isActive()) {
                        palManager.fetchNonceSynchronous();
                    }
                } else if (evt.requestType == PlaybackCommand.PLAY_MCP_OFFLINE) {
                    // Every continue in this chain drops the request after logging and returns to
                    // the top of the while loop for the next one.
                    if (integration.video.getVideoSession() == null) {
                        AnvtLog.e(TAG, "Player is not initialized");
                        continue;
                    }
                    String assetId = evt.arguments.getString("mcpId", "");
                    // Requires integration.offline to be a JalvilixMediaCache; any other type
                    // makes the cast throw ClassCastException, which is not caught and ends this
                    // loop.
                    MediaItem videoItem = ((JalvilixMediaCache) integration.offline).buildMediaItem(assetId);
                    if (videoItem == null) {
                        AnvtLog.e(TAG, "Video is not available for offline playback. AssetId: " + assetId);
                        continue;
                    }
                    integration.video.getVideoSession().playMediaItem(videoItem);
                } else if (evt.requestType == PlaybackCommand.PLAY_MCP) {
                    String nonce = null;
                    PalManager palManager = getPalManager();

                    if (palManager != null && palManager.isActive()){
                        nonce = palManager.getNonce();
                    }

                    // This blocks the loop until the lookup returns; f1 must be a non-empty list,
                    // and f2 is handed to playPlaylist with it as the second argument.
                    Duple<ArrayList<Playable>, Playable> duple = JalvilixApiV2.getVideo(evt.arguments.getString("mcpId"),
                            evt.arguments.getBoolean("isFailover"), (JalvilixPlaybackOptions)evt.payload, evt.arguments.getString("videoToken"), nonce);

                    if (duple == null || duple.f1.size() <= 0) {
                        AnvtLog.e(TAG, "Playlist to be played is empty.");
                        continue;
                    }

                    if (integration.video.getVideoSession() == null) {
                        AnvtLog.e(TAG, "Player is not initialized");
                        continue;
                    }

                    // If a request equal to a bare PLAY_MCP request was queued while getVideo was
                    // blocking, this playlist is dropped and only the newer load plays.
                    if (!integration.pendingEvents.contains(new Request(PlaybackCommand.PLAY_MCP, null, null))) {
                        integration.video.getVideoSession().playPlaylist(duple.f1, duple.f2);
                    }
                } else if (evt.requestType == PlaybackCommand.PLAY_MCP_DIRECT) {
                    // Same flow as PLAY_MCP but built from JSON, with no nonce and no check for a
                    // newer queued request.
                    Duple<ArrayList<Playable>, Playable> duple = JalvilixApiV2.getVideoFromJson(evt.arguments.getString("mcpId"), evt.arguments.getBoolean("isFailover"),
                            (JalvilixPlaybackOptions) evt.payload, evt.arguments.getString("videoToken"));

                    if (duple == null || duple.f1.size() <= 0) {
                        AnvtLog.e(TAG, "Playlist to be played is empty.");
                        continue;
                    }

                    if (integration.video.getVideoSession() == null) {
                        AnvtLog.e(TAG, "Player is not initialized");
                        continue;
                    }

                    integration.video.getVideoSession().playPlaylist(duple.f1, duple.f2);
                } else if (evt.requestType == PlaybackCommand.PLAY_URL) {
                    // For URL loads the "mcpId" argument carries the URL itself, because load
                    // stores every video id under that key.
                    Duple<ArrayList<Playable>, Playable> duple = JalvilixApiV2.loadDirectUrlVideo(evt.arguments.getString("mcpId"), (JalvilixPlaybackOptions)evt.payload);
                    if (duple == null || duple.f1.size() <= 0) {
                        AnvtLog.e(TAG, "Playlist to be played is empty.");
                        continue;
                    }

                    if (integration.video.getVideoSession() == null) {
                        AnvtLog.e(TAG, "Player is not initialized");
                        continue;
                    }

                    integration.video.getVideoSession().playPlaylist(duple.f1, duple.f2);
                } else if (evt.requestType == PlaybackCommand.HANDLE_NEW_EVENT) {
                    String nonce = null;
                    PalManager palManager = getPalManager();

                    if (palManager != null && palManager.isActive()) {
                        nonce = palManager.getNonce();
                    }
                    // The type argument defaults to "mcpid" and is compared ignoring case, so the
                    // flag is true when the type is absent or "MCPID", and false for any other
                    // string.
                    JalvilixApiV2.handleLinearMetadata(evt.arguments.getString("id"),
                            evt.arguments.getString("channelId"),
                            evt.arguments.getString("type", "mcpid").equalsIgnoreCase("mcpid"),
                            nonce);
                } else if (evt.requestType == PlaybackCommand.STOP) {
                    if (integration.video.getVideoSession() == null) {
                        AnvtLog.e(TAG, "Player is not initialized");
                        continue;
                    }

                    JalvilixPlaybackOptions patchedOptions = (JalvilixPlaybackOptions) evt.payload;
                    // A null payload always stops playback. load passes its options here, so when
                    // isGoingToLive() is true the current video keeps running; stop() passes null,
                    // so an explicit stop always takes effect.
                    if(patchedOptions == null || !patchedOptions.isGoingToLive()) {
                        integration.video.getVideoSession().stopVideo(true);
                    }
                } else if (evt.requestType == PlaybackCommand.ADOBE_CHECK_AUTHN) {
                    sendAdobeCommand("checkAuthN", null);
                } else if (evt.requestType == PlaybackCommand.ADOBE_LOGIN) {
                    sendAdobeCommand("login", null);
                } else if (evt.requestType == PlaybackCommand.ADOBE_LOGIN_TEMPPASS) {
                    sendAdobeCommand("loginTempPass", evt.arguments);
                } else if (evt.requestType == PlaybackCommand.ADOBE_LOGOUT) {
                    // When integration.video is PlayerVideoApi, stop() only queues another STOP,
                    // which this loop handles after the logout command has been dispatched.
                    integration.video.stop();
                    sendAdobeCommand("logout", null);
                } else if (evt.requestType == PlaybackCommand.ADOBE_SET_SELECTED_MVPD) {
                    sendAdobeCommand("setSelectedMVPD", evt.arguments);
                } else if (evt.requestType == PlaybackCommand.JALVILIX_GET_MCP_FEED) {
                    fetchMcpFeed(evt.arguments);
                }
            }
        }
    }

    /**
     * Returns null when the tracker lookup throws, which is logged at debug level, or when it
     * finds nothing. Callers still check isActive() before using the manager.
     */
    private PalManager getPalManager(){
        try {
            return (PalManager) integration.localListener.getTracker(PalManager.class.getName());
        } catch (Exception ignored){ AnvtLog.d(TAG, "PAL manager is not available"); }

        return null;
    }

    /**
     * Callers pass a null extra for commands without arguments; the method name and the extra go
     * under the "command" and "commandExtra" keys of one HANDLE_ADOBE_COMMAND event.
     */
    private void sendAdobeCommand(String method, Bundle extra){
        Bundle params = new Bundle();
        params.putString("command", method);
        params.putBundle("commandExtra", extra);
        integration.dispatchCommandEvent(PlayerEvent.HANDLE_ADOBE_COMMAND, params);
    }

    /**
     * Expects a "urls" string list; a missing list makes the for-each throw NullPointerException.
     * Each URL is fetched in turn, and a null result skips that URL. For example, three URLs with
     * one failed fetch publish two MCP_FEED_READY events, each carrying its own URL.
     */
    private void fetchMcpFeed(Bundle evt){
        for (String scan : evt.getStringArrayList("urls")) {
            String jsonStr = JalvilixNetwork.wgetText(scan, 3);
            if (jsonStr == null) {
                continue;
            }

            Bundle mcpFeedData = new Bundle();
            mcpFeedData.putString("mcpFeed", jsonStr);
            mcpFeedData.putString("url", scan.toString());

            integration.dispatchDataEvent(JalvilixGlobals.DataEvent.MCP_FEED_READY, "MCP Feed is ready", mcpFeedData);
        }
    }
}
