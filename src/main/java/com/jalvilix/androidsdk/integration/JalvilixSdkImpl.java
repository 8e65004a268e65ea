package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.AnalyticsManager;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.apiv2.JalvilixApiV2;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.JalvilixDataEventListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.JalvilixVideoEventListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.impl.AnalyticsApi;
import com.jalvilix.androidsdk.integration.impl.JalvilixApi;
import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.jalvilix.androidsdk.integration.impl.ChromecastApi;
import com.jalvilix.androidsdk.integration.impl.CommandProcessor;
import com.jalvilix.androidsdk.integration.impl.CommandProcessor.PlaybackCommand;
import com.jalvilix.androidsdk.integration.impl.NetworkApi;
import com.jalvilix.androidsdk.integration.impl.PlayerVideoApi;
import com.jalvilix.androidsdk.integration.models.Request;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;

/**
 * SDK entry point that owns the request queue, its processing thread, and three listener lists.
 * Video, command and data events each go to their listeners in insertion order, stopping at the
 * first listener that returns true.
 */
public class JalvilixSdkImpl extends JalvilixSDK {
    /**
     * The tag uses the JalvilixSDK base class name, so log lines from this class carry the public
     * class name.
     */
    private static final String logTag = JalvilixSDK.class.getSimpleName();

    /**
     * Request queue and the lock associated with.
     */
    public final LinkedList<Request> pendingEvents = new LinkedList<Request>();

    /**
     * For maintaining list of listeners that gets called, when the corresponding events are occurred.
     * Event listeners which observe the video.
     */
    public ArrayList<JalvilixVideoEventListener> videoEventListeners = new ArrayList<JalvilixVideoEventListener>();

    /**
     * Event listeners which interact primarily with the SDK interface.
     */
    public ArrayList<SdkInfo.EventListener> eventHandlers = new ArrayList<SdkInfo.EventListener>();

    /**
     * Listeners for data coming from the SDK. e.g.: ApiV2, and the external clients who implement the SDK.
     */
    private ArrayList<JalvilixDataEventListener> dataEventListeners = new ArrayList<JalvilixDataEventListener>();

    /**
     * Local instance of the AnalyticsManager
     */
    public AnalyticsManager localListener;

    /**
     * To Signal or check the current running state of the request processing thread.
     */
    public boolean running = false;

    /**
     * Queue processing thread.
     */
    private Thread requestThread;
    /**
     * -1 means no failover time is recorded. Any positive timeout then counts as expired, so the
     * first failure is treated as outside the failover window.
     */
    public long lastFailoverTime = -1;
    /**
     * Counts consecutive failures within the failover window. It starts at 1 and is reset to 1
     * after a channel switch or after the window expires.
     */
    private int failoverCount = 1;
    /**
     * Toggled on every failover attempt and passed to video.load. It is forced to false once a
     * failover channel is chosen.
     */
    public boolean failoverFlag = false;

    /**
     * LOCKS
     */
    private final Object dataLock = new Object();
    private final Object commandLock = new Object();
    private final Object videoLock = new Object();

    public JalvilixSdkImpl(Context context, JalvilixVideoEventListener videoEvents, JalvilixDataEventListener dataEvents) throws JalvilixSDKException {
        // This is a static field, so each construction overwrites the user agent for every network
        // call in the process.
        JalvilixNetwork.userAgent = "ANVSDK Android/" + getSDKVersion() + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") ";

        analytics = new AnalyticsApi(this);
        jalvilix = new JalvilixApi(this);
        network = new NetworkApi();
        video = new PlayerVideoApi(this);
        ccast = new ChromecastApi(this);
        offline = new JalvilixMediaCache(context);
        // One worker thread, so listeners receive the queued events in the order they were published.
        executor = Executors.newSingleThreadExecutor();

        requestThread = new Thread(new CommandProcessor(this));
        requestThread.setName("JalvilixSDK Request Handler");
        // As a daemon, the request thread never keeps the process alive on its own.
        requestThread.setDaemon(true);

        // The caller's listeners receive video and data events.
        videoEventListeners.add(videoEvents);

        // Caller listeners are added first, so they see every event before ApiV2 and the analytics
        // listener. Dispatch stops at the first listener that handles an event, so later listeners
        // may never see it.
        dataEventListeners.add(dataEvents);

        // By default, include the ApiV2 interface as a "SDK interface" listener.
        JalvilixApiV2 apiV2 = JalvilixApiV2.create(context);

        eventHandlers.add(apiV2);

        // By default, ApiV2 is also a data listener.
        dataEventListeners.add(apiV2);

        // The analytics listener goes last in all three lists. It only receives events that
        // neither the caller nor ApiV2 consumed.
        localListener = new AnalyticsManager(context);

        // Lastly, add the local listener.
        videoEventListeners.add(localListener);
        eventHandlers.add(localListener);
        dataEventListeners.add(localListener);

        // This only starts the thread if the video API already has a session. Otherwise running
        // stays false and queueRequest rejects everything until startSdk succeeds later.
        startSdk();
    }

    @Override
    public boolean close() {
        AnvtLog.d(logTag, "JalvilixSDK::close:");

        // Cleared first so queueRequest rejects new items and the processor loop can stop before
        // the queue is emptied.
        running = false;

        synchronized (pendingEvents) {
            pendingEvents.clear();
        }

        try {
            // Waits at most 10 ms. The thread may still be running when close returns.
            requestThread.join(10L);
        } catch (InterruptedException ignored) {
        }

        if (video.getVideoSession() != null) {
            video.getVideoSession().close();
        }

        // Cleanup listeners
        if (localListener != null) {
            localListener.onStop();
            localListener = null;
        }

        offline.release();

        // Fresh lists are assigned instead of clearing the old ones, so a loop still iterating the
        // old list under its lock is not disturbed.
        videoEventListeners = new ArrayList<JalvilixVideoEventListener>();
        eventHandlers = new ArrayList<SdkInfo.EventListener>();
        dataEventListeners = new ArrayList<JalvilixDataEventListener>();

        if (ui != null) {
            ui = null;
        }

        return true;
    }

    /**
     * An action that should be explicitly called when the device BACK key is pressed.
     */
    @Override
    public void onBackPressed() {
        AnvtLog.d(logTag, "JalvilixSDK::onBackPressed:");
    }

    /**
     * An action that should be explicitly called when the <code>Activity</code>
     * the {@code JalvilixSDK} interface is used from is destroyed.
     */
    @Override
    public void onDestroy() {
        AnvtLog.d(logTag, "JalvilixSDK::onDestroy:");
        this.close();
    }

    /**
     * An action that should be called when activity goes to pause
     */
    @Override
    public void onPause() {
        AnvtLog.d(logTag, "JalvilixSDK::onPause:");

        if (localListener != null) {
            localListener.onPause();
        }

        if (video.getVideoSession() != null) {
            video.getVideoSession().onPause();
        }
    }

    /**
     * An action that should be called when activity goes to resume
     */
    @Override
    public void onResume() {
        AnvtLog.d(logTag, "JalvilixSDK::onResume:");

        if (video.getVideoSession() != null) {
            video.getVideoSession().onResume();
        }

        if (localListener != null) {
            localListener.onStart();
        }

        if (ui != null) {
            ui.onResume();
        }
    }

    /**
     * Queue a request which should be scheduled to execute at a later time.
     * Based on the command parameter a corresponding Runnable command will be queued.
     * The request will be considered only if SDK is in running status.
     * @param command   Name of the command to be executed.
     * @param arguments Arguments to the command provided as a <code>Bundle</code> object.
     * @param caller    Calling object.
     */
    public boolean queueRequest(PlaybackCommand command, Bundle arguments, Object caller) {
        // Requests made while the SDK is stopped are dropped, and false is returned.
        if (!running) {
            return false;
        }

        Request item = new Request(command, arguments, caller);
        synchronized (pendingEvents) {
            // Any queued request equal to the new one is removed, so only the newest copy remains,
            // at the tail. Equality depends on Request.equals.
            if (pendingEvents.contains(item)) {
                // Remove request from the queue,
                while (pendingEvents.contains(item)) {
                    pendingEvents.remove(item);
                }
            }

            // Add request the end of the queue.
            pendingEvents.add(item);
        }

        return true;
    }

    /**
     * Starts the request processing thread once a video session exists.
     */
    public void startSdk() {
        // Thread.start may only be called once per Thread. This guard keeps a repeated startSdk
        // from throwing IllegalThreadStateException.
        if (running) {
            return;
        }

        if(video.getVideoSession() == null)
        {
            return;
        }

        // Set before start so the processor sees the running state from its first loop.
        running = true;
        requestThread.start();

        // Send SDK ready message to all listeners.
        publishDataEvent(DataEvent.SDK_READY, "JalvilixSDK is ready.", new Bundle());
    }

    /**
     * Checks whether we can load a fail over channel.
     * This helps answer by returning true or false depending of whether any fail criteria has been
     * met.
     * There may be some sort of failure, but it does not mean we would switch. We have a failover
     * threshold and only after a number of consecutive failures do we truly do a channel switch.
     *
     * @return <code>true</code> if consideration for fail over has been met,
     * <code>false</code> otherwise.
     */
    public boolean tryFailover() {
        AnvtLog.d(logTag, "Trying fail over flow....");
        boolean didFailover = false;

        Playable playable = null;
        try {
            playable = video.getVideoSession().getLastPlayable();
        } catch (RuntimeException r) {
            r.printStackTrace();
            AnvtLog.e(logTag, "Error trying to find content playable");
            return false;
        }

        if (playable == null || playable.isVod()) {
            AnvtLog.e(logTag, "This fail over flow is for Live stream only. Fail over unsuccessful. . .");
            return false;
        }

        String mcpIdChannel = playable.getExtraInfo().getString("mcpId");
        // Flipped on every live-stream attempt, even when no switch results.
        failoverFlag = !failoverFlag;
        failoverCount++;

        // This check runs after the increment. If the last failover is older than failoverTimeout
        // ms, this call counts as the first failure again. Example: timeout 30000, last failover
        // at t=0, now t=40000 gives a count of 1.
        if (lastFailoverTime + JalvilixConfig.getInstance().video.failoverTimeout < System.currentTimeMillis()) {
            // This was a really old failover - we can reset the count.
            failoverCount = 1;
        }

        // Example with threshold 2: the count goes 1 to 2 (no switch), then 2 to 3 (switch), after
        // which it resets to 1.
        if (failoverCount > JalvilixConfig.getInstance().video.failoverChannelThreshold) {
            // We passed the count threshold for a consecutive failover. We can stop and get the
            // fail over channel.
            didFailover = true;
            failoverCount = 1;  // Reset counter
        }

        if (didFailover) {
            mcpIdChannel = playable.getExtraInfo().getString("mcpFailoverChannel");
            if (mcpIdChannel == null) {
                AnvtLog.d(logTag, "There is no failover channel. We have run out of options!");

                dispatchDataEvent(DataEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                // Leaving this null makes the reload below fail, so the method returns false.
                mcpIdChannel = null;
            } else {
                failoverFlag = false;
                AnvtLog.d(logTag, "Found fail over channel. We will try to play " + mcpIdChannel);
                Bundle b = new Bundle();
                b.putString("failoverchannel", mcpIdChannel);
                dispatchDataEvent(DataEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpIdChannel, b);
            }
        }

        // New MCP Id channel is found, or oldId is retained.
        if (mcpIdChannel != null && !mcpIdChannel.isEmpty() && video.getCurrentPlayingVideoType() != VideoType.VIDEO_TYPE_URL) {

            JalvilixPlaybackOptions options = playable.getJalvilixPlaybackOptions();
            // The reload resumes from the playable's saved seek point or event id, defaulting to 0
            // and "".
            options.videoInfo.startFromInSec = playable.getExtraInfo().getLong("seekTo", 0L) / 1000;
            options.videoInfo.startFromEventId = playable.getExtraInfo().getString("seekToEventId", "");
            options.retrying = true;
            options.goingToLive = false;
            video.load(mcpIdChannel, VideoType.VIDEO_TYPE_MCP, options, failoverFlag, null);
            return true;
        } else {
            AnvtLog.d(logTag, "Not successful in failing over. . .");
            return false;
        }
    }

    /**
     * If a video session is active, we will try to give first right of refusal by the current video
     * session.  This will happen only when a VIDEO_PLAYBACK_ERROR is received.
     *
     * @param event  Event type.
     * @param bundle Associated details.
     * @return <code>true</code> if the event was handled, <code>false</code> otherwise.
     */
    public boolean dispatchVideoEvent(VideoEvent event, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Only playback errors go through failover. The active session may consume the error
        // before failover or any listener sees it.
        if (event == VideoEvent.VIDEO_PLAYBACK_ERROR && video.getVideoSession() != null) {
            // Check if the current video session refuses the event
            if (video.getVideoSession().onVideoEvent(event, bundle)) {
                String name = video.getVideoSession().getClass().toString();
                AnvtLog.d(logTag, name + " handled event: " + event);
                return true;
            }

            Playable playable = null;
            try {
                playable = video.getVideoSession().getLastPlayable();
            } catch (RuntimeException r) {
                r.printStackTrace();
                AnvtLog.e(logTag, "Error trying to find content playable");
                return false;
            }

            // Failover applies to live streams only. VOD errors go straight to the listeners.
            if (playable != null && !playable.isVod()) {
                failoverFlag = !failoverFlag;
                // True when the last failover is outside the timeout window. In that case the same
                // channel is retried instead of switching.
                boolean outsideFailoverWindow = lastFailoverTime + JalvilixConfig.getInstance().video.failoverTimeout < System.currentTimeMillis();

                String mcpCh = playable.getExtraInfo().getString("mcpId");
                // Figure out MCP CH
                if (!outsideFailoverWindow) {
                    // Check if there is fail over channel
                    String failoverChannel = playable.getExtraInfo().getString("mcpFailoverChannel");
                    if (failoverChannel == null) {
                        Bundle b = new Bundle();
                        dispatchDataEvent(DataEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", b);
                        mcpCh = null;
                    } else {
                        // there is a channel. Replace the original mcpId with it.
                        failoverFlag = false;

                        mcpCh = playable.getExtraInfo().getString("mcpFailoverChannel");
                        Bundle b = new Bundle();
                        b.putString("failoverchannel", mcpCh);
                        boolean result = dispatchDataEvent(DataEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpCh, b);

                        // If a data listener consumed the success event, mcpCh is cleared and no
                        // reload happens here. The error then still continues to the video
                        // listeners.
                        if (result) {
                            // A data listener handled this event
                            mcpCh = null;
                        }
                    }
                }

                if (mcpCh != null && !mcpCh.isEmpty() && video.getCurrentPlayingVideoType() != VideoType.VIDEO_TYPE_URL) {
                    JalvilixPlaybackOptions options = playable.getJalvilixPlaybackOptions();
                    options.videoInfo.startFromInSec = playable.getExtraInfo().getLong("seekTo", 0L) / 1000;
                    options.videoInfo.startFromEventId = playable.getExtraInfo().getString("seekToEventId", "");
                    options.retrying = true;
                    options.goingToLive = false;
                    // The flag only takes effect on a retry outside the failover window.
                    video.load(mcpCh, VideoType.VIDEO_TYPE_MCP, options, outsideFailoverWindow && failoverFlag, null);

                    // we handle this event
                    return true;
                }
            }
        }

        // Listeners are called while holding videoLock, so a listener that blocks stalls other
        // video dispatches.
        synchronized (videoLock) {
            for (JalvilixVideoEventListener listener : videoEventListeners) {
                if (listener.onVideoEvent(event, bundle)) {
                    String name = listener.getClass().toString();
                    AnvtLog.d(logTag, name + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dispatches a command event to the SDK interface listeners.
     *
     * @param event  Event type.
     * @param bundle Associated additional information.
     * @return <code>true</code> if the event was successfully consumed, <code>false</code>
     * otherwise.
     */
    public boolean dispatchCommandEvent(PlayerEvent event, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Metadata fetch is queued rather than run inline, and it assumes a video session with a
        // content playable exists.
        if (event == PlayerEvent.EVENT_NEW_EVENT) {
            if (!JalvilixConfig.getInstance().video.isMetadataFetchEnabled) {
                AnvtLog.d(logTag, "Fetching metadata from Cloud Media backend disabled.");
                return false;
            }

            Bundle commandArgs = new Bundle();
            commandArgs.putString("id", bundle.getString("id"));
            commandArgs.putString("channelId", video.getVideoSession().getLastPlayable().getExtraInfo().getString("upload_id"));
            commandArgs.putString("type", bundle.getString("type"));

            queueRequest(PlaybackCommand.HANDLE_NEW_EVENT, commandArgs, null);
        } else if (event == PlayerEvent.REQUEST_GO_LIVE) {
            if (video.getVideoSession() == null) {
                AnvtLog.e(logTag, "Player is not initialized");
                return false;
            }

            Playable playable = video.getVideoSession().getLastPlayable();
            if (playable == null) {
                return false;
            }

            if (playable.isVod()) {
                // We are playing VOD. Cannot accept request Go Live event
                return false;
            }

            if (video.getCurrentPlayingVideoType() != VideoType.VIDEO_TYPE_URL) {
                JalvilixPlaybackOptions options = playable.getJalvilixPlaybackOptions();
                options.videoInfo.startFromInSec = playable.getExtraInfo().getLong("seekTo", 0L) / 1000;
                options.videoInfo.startFromEventId = playable.getExtraInfo().getString("seekToEventId", "");
                options.retrying = false;
                options.goingToLive = true;

                // Go Live reloads the same upload_id with goingToLive set. URL playback ignores
                // the request.
                video.load(playable.getExtraInfo().getString("upload_id"), VideoType.VIDEO_TYPE_MCP, options);
            }
        } else if (event == PlayerEvent.REQUEST_RESTART_VIDEO_SESSION) {
            if (video.getVideoSession() == null) {
                AnvtLog.e(logTag, "Player is not initialized");
                return false;
            }

            Playable playable = video.getVideoSession().getLastPlayable();
            if (playable == null) {
                return false;
            }

            if (playable.isVod()) {
                // We are playing VOD. Cannot accept a session restart request
                return false;
            }

            if (video.getCurrentPlayingVideoType() != VideoType.VIDEO_TYPE_URL) {
                JalvilixPlaybackOptions options = playable.getJalvilixPlaybackOptions();
                options.videoInfo.startFromInSec = playable.getExtraInfo().getLong("seekTo", 0L) / 1000;
                options.videoInfo.startFromEventId = playable.getExtraInfo().getString("seekToEventId", "");
                options.retrying = false;
                options.goingToLive = false;

                video.load(playable.getExtraInfo().getString("upload_id"), VideoType.VIDEO_TYPE_MCP, options);
            } else {
                // Direct URL playback cannot be reloaded by id, so listeners are asked to restart
                // the session instead.
                Bundle data = new Bundle();
                data.putString("reason", "sessionRestartRequest");

                JalvilixSDK.publishVideoEvent(VideoEvent.REQUEST_SESSION_RESTART, data);
            }
        } else if (event == PlayerEvent.REQUEST_VIDEO_FAILOVER) {
            // If failover is not possible, the failure becomes a non-retryable playback error so
            // the player can handle it.
            if (!tryFailover()) {
                // Failover is not successful.
                // Notify video player to handle error from this event.
                Bundle data = new Bundle();
                data.putBoolean("canRetry", false);

                dispatchVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, data);
            }
        }

        // Even after the handling above, the event is still offered to the SDK interface
        // listeners. The return value only reflects whether one of them consumed it.
        synchronized (commandLock) {
            for (SdkInfo.EventListener listener : eventHandlers) {
                if (listener.onEvent(event, bundle)) {
                    String name = listener.getClass().toString();
                    AnvtLog.d(logTag, name + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Event will be dispatched to all local listeners until one handles it.
     *
     * @return <code>true</code> if a listener handled the event, <code>false</code> otherwise.
     */
    public boolean dispatchDataEvent(DataEvent event, String message, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // The same fresh, empty bundle is passed to each listener when the caller gave null.
        // Listeners see each other's changes to it.
        synchronized (dataLock) {
            for (JalvilixDataEventListener listener : dataEventListeners) {
                if (listener.onDataEvent(event, message, bundle)) {
                    String name = listener.getClass().toString();
                    AnvtLog.d(logTag, name + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }
}
